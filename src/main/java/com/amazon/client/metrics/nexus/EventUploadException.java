/*
 * Checked exception for a failed event upload that carries an UploadFailureType so callers can
 * decide on a retry. EventsUploader treats CLIENT_ERROR as final and every other type as
 * retryable.
 */
package com.amazon.client.metrics.nexus;

public class EventUploadException extends Exception {
    /**
     * Set once by each constructor; it is null only if the caller passes null.
     */
    private final UploadFailureType mUploadFailureType;

    public enum UploadFailureType {
        IO_EXCEPTION,
        CLIENT_ERROR,
        SERVER_ERROR,
        CLIENT_CONFIGURATION,
        UNKNOWN
    }

    public EventUploadException(String message, UploadFailureType uploadFailureType, Throwable cause) {
        super(message, cause);
        this.mUploadFailureType = uploadFailureType;
    }

    public EventUploadException(UploadFailureType uploadFailureType, Throwable cause) {
        super(cause);
        this.mUploadFailureType = uploadFailureType;
    }

    public UploadFailureType getFailureType() {
        return this.mUploadFailureType;
    }

    public EventUploadException(String message, UploadFailureType uploadFailureType) {
        super(message);
        this.mUploadFailureType = uploadFailureType;
    }
}
