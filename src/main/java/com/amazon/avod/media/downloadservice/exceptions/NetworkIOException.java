package com.amazon.avod.media.downloadservice.exceptions;

/**
 * Exception indicating that a network IO exception occurred while downloading.
 */
public class NetworkIOException extends Exception {
    /**
     * Constructs a new exception indicating that an IO exception was encountered.
     * @param message The detail message used for logging
     * @param cause The throwable causing the failure that should be reported
     */
    public NetworkIOException(final String message, final Throwable cause) {
        // Keeps the underlying cause chained, so its stack trace is reported along with the
        // message.
        super(message, cause);
    }
}
