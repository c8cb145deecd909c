/*
 * Marks a disk-full failure so callers can tell it apart from other DiskIOException failures.
 */
package com.amazon.avod.fileio;

/**
 * Thrown when a disk write or a directory creation fails because the disk is full.
 */
public class DiskFullIOException extends DiskIOException {
    public DiskFullIOException(final String message) {
        super(message);
    }
}
