/*
 * A checked exception that carries only a message and no cause, so callers must declare it or
 * catch it.
 */
package com.amazon.avod.userdownload;

/**
 * Thrown when the download action data of a service response can't be read.
 */
public class DownloadActionException extends Exception {
    public DownloadActionException(final String message) {
        super(message);
    }
}
