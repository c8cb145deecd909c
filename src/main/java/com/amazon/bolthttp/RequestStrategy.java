package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.BackoffPolicy;
import com.amazon.bolthttp.policy.RequestContext;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.amazon.bolthttp.policy.impl.ExponentialBackoffPolicy;
import com.amazon.bolthttp.policy.impl.NeverRetryPolicy;

/**
 * RequestStrategy contains the retry and backoff policy objects for performing a network request.
 * <p>A RequestStrategy can be set on a {@link Request.Builder}.</p>
 */
public final class RequestStrategy {
    /**
     * The default retry policy for this strategy.
     * <p>Currently defaults to {@link NeverRetryPolicy}</p>
     */
    public static final RetryPolicy<? super RequestContext> DEFAULT_RETRY = new NeverRetryPolicy();

    /**
     * The default backoff policy for this strategy.
     * <p>Currently defaults to {@link ExponentialBackoffPolicy}</p>
     */
    public static final BackoffPolicy<? super RequestContext> DEFAULT_BACKOFF = new ExponentialBackoffPolicy();

    /**
     * Taken from the builder. It holds the shared defaults unless the builder's public fields were
     * reassigned.
     */
    public final RetryPolicy<? super RequestContext> mRetryPolicy;
    public final BackoffPolicy<? super RequestContext> mBackoffPolicy;

    /**
     * Returns a builder for the RequestStrategy.
     *
     * @return A builder for constructing the RequestStrategy
     */
    public static Builder builder() {
        // The constructors are private, so this is the only way to obtain a builder.
        return new Builder();
    }

    private RequestStrategy(final Builder builder) {
        mRetryPolicy = builder.mRetryPolicy;
        mBackoffPolicy = builder.mBackoffPolicy;
    }

    /**
     * An implementation of the builder pattern to create instances of RequestStrategy.
     */
    public static class Builder {
        private Builder() {}

        /**
         * Fields are public and set directly or through the setters before build(). They start
         * at the shared defaults.
         */
        public RetryPolicy<? super RequestContext> mRetryPolicy = RequestStrategy.DEFAULT_RETRY;
        public BackoffPolicy<? super RequestContext> mBackoffPolicy = RequestStrategy.DEFAULT_BACKOFF;

        public Builder setRetryPolicy(final RetryPolicy<? super RequestContext> retryPolicy) {
            mRetryPolicy = retryPolicy;
            return this;
        }

        public Builder setBackoffPolicy(final BackoffPolicy<? super RequestContext> backoffPolicy) {
            mBackoffPolicy = backoffPolicy;
            return this;
        }

        /**
         * Builds a {@link RequestStrategy} object.
         *
         * @return An instance of RequestStrategy
         */
        public RequestStrategy build() {
            // Each call makes a new strategy from the current field values, so the builder can be
            // reused.
            return new RequestStrategy(this);
        }
    }
}
