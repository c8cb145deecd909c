package com.amazon.avod.session;

import android.content.Context;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * The SessionId interface that is implemented by each component with its method to retrieve
 * the latest sessionId. The retrieved sessionId is then propagated back through the
 * SessionIdFetchingCallback.
 */
public interface SessionRetriever {

    /**
     * Initialize the platform specific logic.
     * @param context the context used by the implementation
     */
    void initialize(@Nonnull final Context context);

    /**
     * Pull the latest sessionId from its component.
     * @param sessionIdFetchingCallback calls back to update the sessionId and related metadata.
     * @throws InterruptedException if interrupted while retrieving
     * @throws ExecutionException if the retrieval failed
     */
    void retrieveSessionId(@Nonnull SessionIdFetchingCallback sessionIdFetchingCallback)
            throws InterruptedException, ExecutionException;

    /**
     * Fetch the session retriever type.
     * @return an enum declaring which kind of SessionRetriever this is.
     */
    SessionIdMetrics.RetrieverType type();
}
