package com.amazon.avod.core;

/**
 * Thrown when a remote response carries no body.
 */
public class MissingResponseBodyException extends AVODRemoteException {

    /**
     * Creates a new MissingResponseBodyException instance with the given exception message.
     *
     * @param message Exception message
     */
    public MissingResponseBodyException(final String message) {
        // There is no underlying exception here: the missing body is itself the failure, so the
        // cause is null.
        super(message, /* cause */ null);
    }
}
