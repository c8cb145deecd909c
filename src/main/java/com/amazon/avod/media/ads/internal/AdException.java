/*
 * Turns ad failures into a MediaException with a single internal code, UNKNOWN_ERROR, which maps
 * to the external StandardErrorCode.AD_ERROR.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.util.Locale;

/** Represents an ad exception. */
public class AdException extends MediaException {

    /** Define AdError implement MediaInternalErrorCode */
    public enum AdError implements MediaInternalErrorCode {
        UNKNOWN_ERROR;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.AD_ERROR;
        }

        @Override
        public String toReportableString() {
            // Locale.US keeps the reported string, "AdError:UNKNOWN_ERROR", the same in every
            // device locale.
            return String.format(Locale.US, "AdError:%s", name());
        }
    }

    /**
     * Constructs an AdException.
     * @param message exception message. */
    public AdException(final String message) {
        super(AdError.UNKNOWN_ERROR, message, null);
    }

    public AdException(final Throwable e) {
    	// The message is copied from the cause, so a null cause throws NullPointerException before
    	// the superclass constructor runs.
    	super(AdError.UNKNOWN_ERROR, e.getMessage(), e);
    }
}
