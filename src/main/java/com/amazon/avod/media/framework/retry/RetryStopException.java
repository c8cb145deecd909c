package com.amazon.avod.media.framework.retry;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.util.Locale;

/**
 * Retry Stop Exception class help identify the errors related to Retry of operation.
 */
public class RetryStopException extends MediaException {

    
    /**
     * Retry Stop exception constructor.
     *
     * @param message to be used for the exception.
     */
    public RetryStopException(final String message) {
        // The error code is always UNKNOWN_ERROR and there is never a cause.
        super(RetryStopError.UNKNOWN_ERROR, message, null);
    }
    
    /**
     * Allowed error codes for the retry stop exception.
     */
    public enum RetryStopError implements MediaInternalErrorCode {
        
        /**
         * This is the only code, so the message is what tells stop reasons apart.
         */
        UNKNOWN_ERROR;
        
        /**
         * {@inheritDoc}
         */
        @Override
        public MediaErrorCode getExternalCode() {
             // Every retry stop is reported externally as a generic service error.
             return ServiceErrorCode.SERVICE_ERROR;
        }

        /**
         * {@inheritDoc}
         */
         @Override
        public String toReportableString() {
            // Locale.US keeps the text independent of the device locale, e.g.
            // "RetryStopError:UNKNOWN_ERROR".
            return String.format(Locale.US, "RetryStopError:%s", name());
        }
    }
}
