package com.amazon.KiangService;

import com.amazon.CoralAndroidClient.Exception.CoralException;

/**
 * A CoralException subtype; the no-argument form carries no message.
 */
public class DependencyError extends CoralException {
    
    /**
     * Construct a new DependencyError object.
     */
    public DependencyError() { }
    
    /**
     * Construct a new DependencyError object.
     * @param message String representation of this exception.
     */
    public DependencyError(final String message) {
        super(message);
    }
}
