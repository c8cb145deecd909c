/*
 * Checked exception that only wraps a cause; its message is derived from that cause.
 */
package com.amazon.avod.util.serialization;

/**
 * Thrown when an object cannot be serialized or deserialized.
 */
public class SerializationException extends Exception {
    public SerializationException(final Throwable cause) {
        super(cause);
    }
}
