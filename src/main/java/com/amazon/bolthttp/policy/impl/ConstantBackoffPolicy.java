package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.BackoffPolicy;
import com.google.common.base.Preconditions;

/**
 * A backoff policy that waits a constant amount of time between retries.
 */
public class ConstantBackoffPolicy implements BackoffPolicy<AttemptContext> {

    /**
     * How long to wait between retries.
     */
    public final long mRetryMillis;


    /**
     * A constant backoff policy which waits 200ms between retries.
     */
    public ConstantBackoffPolicy() {
        super();
        this.mRetryMillis = 200L;
    }

    /**
     * Construct a constant backoff policy that waits the given time between retry attempts.
     *
     * @param retryMillis The amount of time, in milliseconds, to wait between retries.
     */
    public ConstantBackoffPolicy(final long retryMillis) {
        super();

        // Zero is accepted and means retrying with no wait.
        if (retryMillis < 0) {
            throw new IllegalArgumentException("retryMillis < 0");
        }

        this.mRetryMillis = retryMillis;
    }


    @Override
    public void before(final AttemptContext context) {
        // This method deliberately does nothing.
    }


    @Override
    public long getBackoffMillis(final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");

        // No wait before the first attempt; every later attempt waits the same time. With the
        // default this gives 0, 200, 200 ms.
        return context.getAttemptCount() == 0 ? 0 : mRetryMillis;
    }
}
