/*
 * A retriever that does nothing. Both methods are empty and retrieveSessionId never invokes its
 * callback, so a caller that waits for a fetched id never gets one. type() reports NO_OP so that
 * metrics can tell this retriever apart.
 */
package com.amazon.avod.session;

import android.content.Context;

import javax.annotation.Nonnull;

/**
 * A {@link SessionRetriever} that fetches nothing, so the cached session id stays in use.
 */
public class NoopSessionRetriever implements SessionRetriever {
    @Override
    public void initialize(@Nonnull final Context context) {
    }

    @Override
    public void retrieveSessionId(@Nonnull final SessionIdFetchingCallback sessionIdFetchingCallback) {
    }

    @Override
    public SessionIdMetrics.RetrieverType type() {
        return SessionIdMetrics.RetrieverType.NO_OP;
    }
}
