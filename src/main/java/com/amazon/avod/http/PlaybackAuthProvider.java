package com.amazon.avod.http;

import com.amazon.avod.http.internal.TokenKey;

import java.util.Map;

/**
 * Supplies the authentication of the playback service calls: the headers built from a session
 * context, and the token key of the current user.
 */
public interface PlaybackAuthProvider {
    /**
     * @param sessionContext the session context the headers are built from
     * @return the auth headers to set on the request
     * @throws InvalidSessionContextException when the session context can no longer be used
     */
    Map<String, String> getHeaders(Map<String, String> sessionContext) throws InvalidSessionContextException;

    /**
     * @return the token key of the current user
     */
    TokenKey getTokenKeyForCurrentUser();

    /**
     * Thrown when a session context cannot give auth headers.
     */
    class InvalidSessionContextException extends Exception {
    }
}
