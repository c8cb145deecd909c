package com.amazon.avod.fileio;

import java.io.IOException;

/**
 * Thrown when an unrecoverable disk Input or Output Exceptions occur.
 * Allows us to easily differentiate between this error and the many other kinds.
 */
public class DiskIOException extends IOException {
    /**
     * Keeps no cause. Use the two-argument constructor when an underlying exception exists.
     */
    public DiskIOException(final String message) {
        super(message);
    }
    
    /**
     * Use this over #DiskIOException(String) to preserve the original cause.
     * 
     * @param msg Text message for this.
     * @param throwable Cause of this, the original exception which indicated the error.
     */
    public DiskIOException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }
}
