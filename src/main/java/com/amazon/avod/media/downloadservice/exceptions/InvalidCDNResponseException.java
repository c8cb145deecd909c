package com.amazon.avod.media.downloadservice.exceptions;

/**
 * An exception class to handle any error arising from an invalid CDN response.
 */
public class InvalidCDNResponseException extends Exception {

    /**
     * Constructor for {@link InvalidCDNResponseException}.
     *
     * @param message Error message to be set in the exception
     */
    public InvalidCDNResponseException(final String message) {
        // The cause is always null, so getCause() returns null and only the message is carried.
        super(message, null);
    }

}
