package com.amazon.avod.session;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The retriever, config and session id are volatile, so a write from one thread is seen by the
 * retrieval task running on the executor thread.
 */
public class ServiceSessionManager implements SessionIdFetchingCallback {
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public volatile SessionRetriever mSessionRetriever;
    public volatile SessionConfig mSessionConfig;

    /**
     * Stays null until a retrieval task copies in the cached value.
     */
    @Nullable
    public volatile String mSessionId = null;
    public final ExecutorService mExecutorService;

    public ServiceSessionManager(@Nonnull final SessionRetriever sessionRetriever,
                                 @Nonnull final SessionConfig sessionConfig) {
        this.mSessionRetriever = Preconditions.checkNotNull(sessionRetriever, "sessionRetriever");
        this.mSessionConfig = Preconditions.checkNotNull(sessionConfig, "sessionConfig");

        ExecutorBuilder builder = ExecutorBuilder
                .newBuilderFor(ServiceSessionManager.class, "SessionIdRetrievalExecutor");
        // A single worker thread means queued retrievals run one at a time and never overlap.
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
        mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
    }

    /**
     * sInstance is volatile and not final, so it can be replaced, and readers see the latest
     * assignment.
     */
    public static class SingletonHolder {
        // Use a NoopSessionRetriever as the SessionRetriever by default.
        public static volatile ServiceSessionManager sInstance =
                new ServiceSessionManager(new NoopSessionRetriever(), SessionConfig.SingletonHolder.INSTANCE);

        private SingletonHolder() { }
    }
}
