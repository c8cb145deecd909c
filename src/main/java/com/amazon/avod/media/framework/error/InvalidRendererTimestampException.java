/*
 * Checked exception that carries only a message, so callers must catch or declare it where a
 * renderer timestamp is rejected.
 */
package com.amazon.avod.media.framework.error;

/**
 * Thrown when a renderer reports a last rendered timestamp that cannot be right.
 */
public class InvalidRendererTimestampException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidRendererTimestampException(final String message) {
        super(message);
    }
}
