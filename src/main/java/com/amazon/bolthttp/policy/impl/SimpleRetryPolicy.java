package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.BaseAttemptContext;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A simple retry policy limited by a number of attempts, a total time limit and a set of
 * retryable exceptions.
 */
public class SimpleRetryPolicy implements RetryPolicy<AttemptContext> {

    /**
     * The default limit to stop sending attempts regardless of the number of previous attempts.
     * This defaults to a total timeout of thirty seconds.
     */
    public static final long DEFAULT_RETRY_LIMIT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * The maximum number of attempts.
     */
    public final int mMaxAttempts;

    /**
     * The elapsed time after which an HTTP/S request gives up on failed requests regardless of
     * retriability, in milliseconds.
     */
    public final long mRetryLimitMillis;

    /**
     * The set of exceptions which are considered retryable by this retry policy. Exceptions
     * not in this set are considered to not be retryable.
     */
    public final Set<Class<? extends Exception>> mRetryableExceptions;


    /**
     * Construct a simple retry policy based on the retryable set of exceptions and a fixed number of
     * retry attempts.
     *
     * @param maxAttempts The maximum number of attempts that can be made when an exception is
     *                    encountered.
     * @param retryLimitMillis The elapsed time, in milliseconds, after which no more retries are made.
     * @param retryableExceptions Exceptions where retry should be considered.
     */
    public SimpleRetryPolicy(final int maxAttempts,
                             final long retryLimitMillis,
                             final Set<Class<? extends Exception>> retryableExceptions) {
        super();

        // maxAttempts 0 is accepted. The first attempt still runs, because count 0 is always
        // allowed, but it is never retried.
        if (maxAttempts < 0) {
            throw new IllegalArgumentException("maxAttempts < 0");
        } else if (retryLimitMillis < 0) {
            // retryLimitMillis 0 is accepted and blocks every retry, because elapsed time is never
            // negative.
            throw new IllegalArgumentException("retryLimitMillis < 0");
        }
        Preconditions.checkNotNull(retryableExceptions, "retryableExceptions");

        // Kept by reference, so later changes the caller makes to a mutable set change what is
        // retried.
        this.mRetryableExceptions = retryableExceptions;
        this.mMaxAttempts = maxAttempts;
        this.mRetryLimitMillis = retryLimitMillis;
    }


    @Override
    public void before(final AttemptContext context) {
        // This method deliberately does nothing.
    }


    /**
     * Check if an exception is retryable. This method checks to see if the exception's class is
     * exactly one of the registered exceptions.
     *
     * @param exception The exception.
     * @return True if the request should be retried; false if not.
     */
    public boolean isRetryableException(final Exception exception) {
        // Matches the exact class only; a subclass of a listed exception is not retryable unless
        // it is listed itself. exception must be non-null, since getClass on null throws
        // NullPointerException.
        for (final Class<? extends Exception> retryableException : mRetryableExceptions) {
            if (retryableException.equals(exception.getClass())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean shouldRetry(final AttemptContext context) {
        // A retry needs all three conditions: count below the maximum, elapsed time below the
        // limit, and a retryable last exception. With mMaxAttempts 3, counts 1 and 2 may retry and
        // count 3 stops. The casts require a BaseAttemptContext.
        Preconditions.checkNotNull(context, "context");

        // If this context is the first time an attempt has been made on the request, then allow
        // a retry right away.
        if (context.getAttemptCount() == 0) {
            // The first attempt skips the other checks because there is no last exception yet.
            return true;
        }

        // Check if there are attempts left. If so, then doing another attempt isn't blocked.
        final boolean underRetryLimit = context.getAttemptCount() < mMaxAttempts;

        // Check if the total amount of time spent trying the request is less than the total
        // timeout for the request. If so, then doing another attempt isn't blocked.
        final boolean underTimeLimit = ((BaseAttemptContext) context).getTotalElapsedTime() < mRetryLimitMillis;

        // Check if the last error on the request is an exception that is retryable. If so, then
        // doing another attempt isn't blocked.
        final boolean retryableException = isRetryableException(((BaseAttemptContext) context).mLastException);

        // If all of the criteria for a retry are met, then it's clear to do another retry.
        return underRetryLimit && underTimeLimit && retryableException;
    }


    @Override
    public Exception getReturnedException(final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");

        // Get the most recent exception to be thrown; either from the previous attempt, or from
        // another exception that is generated by this strategy. This is the exception that
        // should be thrown to the user, as it will indicate why an HTTP/S request eventually failed.
        final Exception caughtException = ((BaseAttemptContext) context).mLastException;
        // A non-retryable exception is passed through unchanged so the caller sees the original
        // failure. A retryable one means the count or time limit ended the retries, so it is
        // wrapped with both limits.
        if (!isRetryableException(caughtException)) {
            return caughtException;
        } else {
            return new RetryLimitException(
                    String.format("Retry limit (%s, %sms) reached", mMaxAttempts, mRetryLimitMillis),
                    caughtException);
        }
    }
}
