/*
 * Bundles the retry, backoff and timeout policies applied to network attempts; a Builder starts
 * from three shared static defaults and the strategy copies whatever the builder holds when
 * constructed.
 */
package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.BackoffPolicy;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.amazon.bolthttp.policy.TimeoutPolicy;
import com.amazon.bolthttp.policy.impl.ConstantBackoffPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;

/**
 * Strategy document to use to configure retry, backoff and timeout operations
 * <p>
 *
 */
public final class NetworkStrategy
{
    /**
     * Built from the value 3, the retry policy's default time limit and the set of network
     * exceptions marked safe to retry; one instance is shared by every strategy that keeps the
     * default.
     */
    public static final RetryPolicy<? super NetworkContext> DEFAULT_RETRY =
            new SimpleRetryPolicy(3, SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS,
                    Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
    public static final BackoffPolicy<? super NetworkContext> DEFAULT_BACKOFF = new ConstantBackoffPolicy();
    public static final TimeoutPolicy<? super NetworkContext> DEFAULT_TIMEOUT = new SimpleTimeoutPolicy();

    public final RetryPolicy<? super NetworkContext> mRetryPolicy;
    public final BackoffPolicy<? super NetworkContext> mBackoffPolicy;
    public final TimeoutPolicy<? super NetworkContext> mTimeoutPolicy;

    /**
     * Copies the builder's references without null checks, so a policy set to null on the builder
     * stays null here.
     */
    public NetworkStrategy(final Builder b)
    {
        mRetryPolicy = b.mRetryPolicy;
        mBackoffPolicy = b.mBackoffPolicy;
        mTimeoutPolicy = b.mTimeoutPolicy;
    }

    /**
     * The second argument is not read; callers pass null.
     */
    public NetworkStrategy(final Builder b, final Void unused)
    {
        // Delegates to the one-argument constructor, so both constructors produce the same
        // strategy.
        this(b);
    }

    public static class Builder
    {
        public RetryPolicy<? super NetworkContext> mRetryPolicy = DEFAULT_RETRY;
        public BackoffPolicy<? super NetworkContext> mBackoffPolicy = DEFAULT_BACKOFF;
        public TimeoutPolicy<? super NetworkContext> mTimeoutPolicy = DEFAULT_TIMEOUT;

        public Builder() {}

        /**
         * The argument is not read; callers pass null.
         */
        public Builder(final Void unused) {}
    }
}
