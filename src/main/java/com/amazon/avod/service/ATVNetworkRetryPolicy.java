/*
 * Retry policy that keeps the parent's attempt limit and backoff, but always retries a
 * MissingAuthTokenException. Every other exception is left to the parent's judgement against the
 * configured retryable set.
 */
package com.amazon.avod.service;

import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;

import java.util.Set;

import javax.annotation.Nonnull;

public class ATVNetworkRetryPolicy extends SimpleRetryPolicy {

    public ATVNetworkRetryPolicy(final int maxAttempts, final long backoffMs, @Nonnull final Set<Class<? extends Exception>> retryableExceptions) {
        super(maxAttempts, backoffMs, retryableExceptions);
    }

    @Override
    public boolean isRetryableException(final Exception exception) {

        // A missing auth token is always worth another attempt
        if (exception instanceof MissingAuthTokenException) {
            return true;
        }

        // Any exception that is not a missing token, including null, goes to the parent check
        // unchanged.
        return super.isRetryableException(exception);
    }
}
