package com.amazon.avod.media.framework.retry;

import com.amazon.avod.util.BackoffPolicy;

import java.util.concurrent.Callable;

/**
 * Similar to RetriableCall class except it allows to specify a BackoffPolicy instead of
 * a fixed delay for backing off.
 * 
 * @param <T>
 */
public class BackoffPolicySupportedRetriableCall<T> extends RetriableCall<T> {

    public final BackoffPolicy mBackoffPolicy;
    
    public BackoffPolicySupportedRetriableCall(final Callable<T> callable, final RetryPolicy<T> retryPolicy,
            final int tryCount, final RetryListener<T> retryNotifier, final int delayMilliSeconds, final BackoffPolicy backoffPolicy) {
        super(callable, retryPolicy, tryCount, retryNotifier, delayMilliSeconds);
        mBackoffPolicy = backoffPolicy;
    }

    /**
     * Waits for the delay given by the backoff policy, or falls back to the fixed delay when no policy is set.
     */
    @Override
    protected void waitBeforeRetry(final int tryCount) throws InterruptedException {
        // A null policy is allowed and falls back to the linear delay of RetriableCall.
        if (mBackoffPolicy == null) {
            super.waitBeforeRetry(tryCount);
            return;
        }

        // tryCount is ignored here; the policy alone decides the delay.
        // An interrupt propagates out of call().
        waitMillis(mBackoffPolicy.nextBackoffMillis());
    }

}
