package com.amazon.bolthttp.policy;

import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * This exception wraps the previous underlying exception and indicates that no more retries were
 * performed. The underlying exception is the reason that another retry was not done, for example
 * reaching a maximum retry count.
 */
public class RetryLimitException extends IOException {

    /**
     * Construct a new retry limit exception that wraps the given throwable.
     *
     * @param message A string describing the retry policy that refused to retry and why.
     * @param cause The exception returned by the underlying retry policy.
     */
    public RetryLimitException(final String message, final Throwable cause) {
        super(message, cause);
        // super must run first, so these checks follow it. A null argument still throws before the
        // exception is returned.
        Preconditions.checkNotNull(message, "message");
        Preconditions.checkNotNull(cause, "cause");
    }


    @Override
    public Throwable getCause() {
        return super.getCause();
    }


    @Override
    public String getMessage() {
        // Example: "Retry limit (3, 30000ms) reached (Connection refused)". A cause without a
        // message shows as "(null)".
        return String.format("%s (%s)",
                super.getMessage(),
                super.getCause().getMessage());
    }
}
