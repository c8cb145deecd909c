package com.amazon.avod.media.events.clientapi;

/**
 * Thrown when the client determines that the client request is malformed and will not be able to
 * succeed with a retry.
 */
public class InvalidRequestException extends Exception {

    /**
     * Optional object associated with this exception, such as the response value or the
     * rejected report. It may be null.
     */
    public Object mResponseObject;

    /**
     * responseObject holds the 4xx response value or the rejected MediaReport. It is null when the
     * request could not be built or serialized.
     */
    public InvalidRequestException(final String message,
                                   final Throwable cause,
                                   final Object responseObject) {
        super(message, cause);
        mResponseObject = responseObject;
    }
}
