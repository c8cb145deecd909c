/*
 * Maps an HTTP response code to a failure kind and maps that kind to an exception. Retry handling
 * then only has to match the exception class listed by getRetryableExceptions.
 */
package com.amazon.avod.insights;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

/**
 * Kinds of failed insights uploads, told apart by the response code. Only server errors are
 * retried, through the class of the exception they raise.
 */
public enum InsightsFailureType {
    /** A 5xx response: the service may accept the batch on a later try. */
    SERVER_ERROR,
    /** Any other response: the batch is refused as it is. */
    REQUEST_ERROR;

    public static InsightsFailureType fromResponseCode(final int responseCode) {
        // The range is 500 to 599. For example, 503 is a server error, while 429, 600 and even 200
        // fall to REQUEST_ERROR.
        return responseCode >= 500 && responseCode < 600 ? SERVER_ERROR : REQUEST_ERROR;
    }

    public static Set<Class<? extends Exception>> getRetryableExceptions() {
        // Only the subclass is listed, so a plain InsightsException doesn't match it.
        return ImmutableSet.<Class<? extends Exception>>of(RetryableInsightsException.class);
    }

    public InsightsException newException(final String responseMessage, final int responseCode) {
        return this == SERVER_ERROR
                ? new RetryableInsightsException(responseMessage, responseCode)
                : new InsightsException(responseMessage, responseCode);
    }

    /**
     * A rejected insights upload.
     */
    public static class InsightsException extends Exception {
        public final int mResponseCode;

        public InsightsException(final String responseMessage, final int responseCode) {
            // Example: code 503 with the message "Unavailable" gives "Insights upload failed: 503
            // Unavailable".
            super(String.format(Locale.US, "Insights upload failed: %d %s", responseCode, responseMessage));
            mResponseCode = responseCode;
        }
    }

    /**
     * A rejected insights upload that may be retried.
     */
    public static class RetryableInsightsException extends InsightsException {
        public RetryableInsightsException(final String responseMessage, final int responseCode) {
            super(responseMessage, responseCode);
        }
    }
}
