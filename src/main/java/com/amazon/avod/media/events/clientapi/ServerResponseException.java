package com.amazon.avod.media.events.clientapi;

/** Thrown if there is a problem when communicating with the MediaReport (InsightsCore) service. */
public class ServerResponseException extends Exception {
    /**
     * Construct a ServerResponseException.
     *
     * @param message message explaining the problem
     * @param e exception that was thrown by a lower-level methods
     */
    public ServerResponseException(final String message, final Throwable e) {
        // Keeps the lower-level exception as the cause, so the origin of the communication failure
        // stays in the trace.
        super(message, e);
    }
}
