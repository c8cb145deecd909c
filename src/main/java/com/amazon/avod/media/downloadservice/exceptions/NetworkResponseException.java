package com.amazon.avod.media.downloadservice.exceptions;

import javax.annotation.Nonnull;

/**
 * An exception class to handle any network error arising during communication between the
 * Download Client and the CDN.
 */
public class NetworkResponseException extends Exception {

    /**
     * Public and final, so callers can read the HTTP code directly or through getResponseCode().
     */
    public final int mResponseCode;
    public final String mResponseSource;

    /**
     * Constructor to be used for creating a {@link NetworkResponseException}.
     *
     * @param message Error message to be set in the exception
     * @param responseCode Response code of the HTTP response, to be added in the exception
     * @param responseSource Source of the response to be added in the exception
     */
    public NetworkResponseException(@Nonnull final String message, final int responseCode,
        @Nonnull final String responseSource) {
        // The cause is always null; the failure is described only by the message, the code and the
        // source.
        super(message, null);
        mResponseCode = responseCode;
        // Stored as given; @Nonnull is an annotation only and is not checked at runtime here.
        mResponseSource = responseSource;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

}
