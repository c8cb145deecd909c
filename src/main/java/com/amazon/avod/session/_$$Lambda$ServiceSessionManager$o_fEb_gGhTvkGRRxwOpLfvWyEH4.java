package com.amazon.avod.session;

import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutionException;

/**
 * Runs one session id refresh for the given manager, using whatever retriever the manager holds
 * when it runs.
 */
public final class _$$Lambda$ServiceSessionManager$o_fEb_gGhTvkGRRxwOpLfvWyEH4 implements Runnable {
    public final ServiceSessionManager mServiceSessionManager;

    public _$$Lambda$ServiceSessionManager$o_fEb_gGhTvkGRRxwOpLfvWyEH4(ServiceSessionManager serviceSessionManager) {
        this.mServiceSessionManager = serviceSessionManager;
    }

    @Override
    public final void run() {
        ServiceSessionManager serviceSessionManager = this.mServiceSessionManager;
        Marker marker = SessionTags.RETRIEVAL_FAILURE;
        // Runs before anything else, so no counter is reported and no config is read before the
        // latch check.
        serviceSessionManager.mInitializationLatch.checkInitialized();
        Profiler.reportCounterWithNameParameters(SessionIdMetrics.SESSION_ID_RETRIEVAL_STARTED, ImmutableList.of(serviceSessionManager.mSessionRetriever.type()));
        DLog.logf("SessionId: retrieving latest sessionId.");
        // The cached id is loaded before retrieval. If retrieval fails, mSessionId keeps this
        // cached value.
        serviceSessionManager.mSessionId = serviceSessionManager.mSessionConfig.mCachedSessionId.getValue();
        Profiler.trigger(SessionTags.RETRIEVAL_START);
        // Read once into a local, so the error logs name the retriever that was actually called,
        // even if the volatile field changes meanwhile.
        SessionRetriever sessionRetriever = serviceSessionManager.mSessionRetriever;
        try {
            sessionRetriever.retrieveSessionId(serviceSessionManager);
        } catch (InterruptedException e) {
            DLog.exceptionf(e, "Interrupted while retrieving from %s. Keeping current sessionId.", sessionRetriever);
            Profiler.trigger(marker);
            // Catching InterruptedException clears the thread's interrupt flag. This restores it
            // so the executor thread still sees the interrupt.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            DLog.exceptionf(e, "Failed to retrieve from %s. Keeping current sessionId.", sessionRetriever);
            Profiler.trigger(marker);
        }
    }
}
