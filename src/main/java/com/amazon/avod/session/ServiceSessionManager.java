/*
 * Holds the current session id and refreshes it. A RetrieveSessionIdTask first loads the cached id
 * from SessionConfig into mSessionId. It then asks the SessionRetriever for a newer one, passing
 * the manager itself as the callback, so a fetched id arrives through onSessionIdFetched. Both
 * getSessionId and the task call checkInitialized on the initialization latch before touching the
 * id. The id field is volatile because the task thread writes it while other threads read it.
 */
package com.amazon.avod.session;

import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ServiceSessionManager implements SessionIdFetchingCallback {
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public volatile SessionRetriever mSessionRetriever;
    public volatile SessionConfig mSessionConfig;

    /**
     * Null until the task seeds it from the cache or the retriever reports an id through
     * onSessionIdFetched.
     */
    @Nullable
    public volatile String mSessionId = null;
    public final ExecutorService mExecutorService;

    public ServiceSessionManager(@Nonnull final SessionRetriever sessionRetriever,
                                 @Nonnull final SessionConfig sessionConfig) {
        this.mSessionRetriever = Preconditions.checkNotNull(sessionRetriever, "sessionRetriever");
        this.mSessionConfig = Preconditions.checkNotNull(sessionConfig, "sessionConfig");

        // The retrieval executor is named after this class, which makes its threads identifiable
        // in dumps and logs.
        ExecutorBuilder builder = ExecutorBuilder
                .newBuilderFor(ServiceSessionManager.class, "SessionIdRetrievalExecutor");
        // One thread means tasks submitted here run one after another, so two retrievals never
        // race to write mSessionId.
        builder.withFixedThreadPoolSize(1);
        mExecutorService = builder.build();
    }

    /**
     * @return the session id, or null before one was fetched
     */
    public String getSessionId() {
        mInitializationLatch.checkInitialized();
        return mSessionId;
    }

    @Override
    public void onSessionIdFetched(@Nonnull final String sessionId) {
        // A retriever must report a real id; null is rejected instead of clearing the current
        // value.
        mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
    }

    public static class SingletonHolder {
        // Use a NoopSessionRetriever as the SessionRetriever by default.
        public static volatile ServiceSessionManager sInstance =
                new ServiceSessionManager(new NoopSessionRetriever(), SessionConfig.SingletonHolder.INSTANCE);

        private SingletonHolder() { }
    }

    public static final class RetrieveSessionIdTask implements Runnable {
        public final ServiceSessionManager mServiceSessionManager;

        public RetrieveSessionIdTask(ServiceSessionManager serviceSessionManager) {
            this.mServiceSessionManager = serviceSessionManager;
        }

        @Override
        public final void run() {
            ServiceSessionManager serviceSessionManager = this.mServiceSessionManager;
            // The failure marker is picked once up front, because both catch branches trigger it.
            Marker marker = SessionTags.RETRIEVAL_FAILURE;
            serviceSessionManager.mInitializationLatch.checkInitialized();
            // The start counter is tagged with the retriever's type, so metrics can be split by
            // kind of retriever.
            Profiler.reportCounterWithNameParameters(SessionIdMetrics.SESSION_ID_RETRIEVAL_STARTED, ImmutableList.of(serviceSessionManager.mSessionRetriever.type()));
            DLog.logf("SessionId: retrieving latest sessionId.");
            // Seeding from the cache before the fetch is what lets both failure branches keep a
            // usable id. If the retriever throws, mSessionId still holds the cached value.
            serviceSessionManager.mSessionId = serviceSessionManager.mSessionConfig.mCachedSessionId.getValue();
            Profiler.trigger(SessionTags.RETRIEVAL_START);
            SessionRetriever sessionRetriever = serviceSessionManager.mSessionRetriever;
            try {
                // On success the retriever calls back onSessionIdFetched on this manager, which
                // replaces the seeded cached id.
                sessionRetriever.retrieveSessionId(serviceSessionManager);
            } catch (InterruptedException e) {
                DLog.exceptionf(e, "Interrupted while retrieving from %s. Keeping current sessionId.", sessionRetriever);
                Profiler.trigger(marker);
                // Restores the interrupt status that catching InterruptedException cleared, so the
                // executor thread can still observe it.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                DLog.exceptionf(e, "Failed to retrieve from %s. Keeping current sessionId.", sessionRetriever);
                Profiler.trigger(marker);
            }
        }
    }
}
