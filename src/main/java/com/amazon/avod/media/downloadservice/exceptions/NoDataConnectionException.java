package com.amazon.avod.media.downloadservice.exceptions;

/**
 * Exception is thrown when downloading while on Mobile Data is disabled in settings.
 * This exception is different then {@link java.net.UnknownHostException} since here we have a network
 * connection but we are not using the metered connection. Also this is different then not having wifi
 * connection type which will not throw any exceptions but rather pause the downloads.
 */
public class NoDataConnectionException extends Exception {

    /**
     * The no-argument form leaves the message null.
     */
    public NoDataConnectionException() {
    }

    /**
     * This form takes a message only; unlike NetworkIOException, no cause is attached.
     */
    public NoDataConnectionException(final String message) {
        super(message);
    }
}
