package com.amazon.video.sdk;

import java.util.Map;

/**
 * Gives the authentication headers the SDK attaches to its service requests.
 */
public interface AuthContext {
    /**
     * Thrown when no headers can be made for the given session context.
     */
    class InvalidSessionContextException extends Exception {
    }

    /**
     * @param sessionContext the session context of the request.
     * @return the headers to add to the request.
     */
    Map<String, String> getHeaders(Map<String, String> sessionContext) throws InvalidSessionContextException;
}
