/*
 * Ad error carrying only a message, with no constructor that takes a cause.
 */
package com.amazon.avod.ads.api;

/**
 * Thrown when an ad is of a type the player cannot show.
 */
public class AdTypeException extends AdException {
    public AdTypeException(final String message) {
        super(message);
    }
}
