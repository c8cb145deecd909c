/*
 * A one-method callback that receives the session id a retriever fetched; the id is declared
 * non-null.
 */
package com.amazon.avod.session;

import javax.annotation.Nonnull;

/**
 * Told the session id a {@link SessionRetriever} fetched.
 */
public interface SessionIdFetchingCallback {
    void onSessionIdFetched(@Nonnull String sessionId);
}
