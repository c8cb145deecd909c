/*
 * Checked exception that carries a required MediaErrorCode along with the message and cause.
 * getErrorCode returns that code unchanged, so code that catches it can report the code without
 * parsing the description.
 */
package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Thrown when the licence state of a title could not be read or synchronised.
 */
public class LicenseQueryException extends Exception {
    private static final long serialVersionUID = 1L;

    private final MediaErrorCode mErrorCode;

    public LicenseQueryException(@Nonnull final MediaErrorCode errorCode, final String description,
            final Throwable cause) {
        super(description, cause);
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Nonnull
    public MediaErrorCode getErrorCode() {
        return mErrorCode;
    }
}
