package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.BaseAttemptContext;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.google.common.base.Preconditions;

/**
 * A retry policy that indicates a client should never retry a request.
 */
public class NeverRetryPolicy implements RetryPolicy<AttemptContext> {

    /**
     * A retry policy which specifies that errors should never be retried under any conditions.
     */
    public NeverRetryPolicy() {
        super();
    }


    @Override
    public void before(final AttemptContext context) {
        // This method deliberately does nothing.
    }



    @Override
    public boolean shouldRetry(final AttemptContext context) {
        // Count 0 means nothing has been tried, so only the first attempt runs; any failure after
        // it is final.
        Preconditions.checkNotNull(context, "context");

        // Only the first attempt is allowed.
        return context.getAttemptCount() == 0;
    }


    @Override
    public Exception getReturnedException(final AttemptContext context) {
        // The cast requires a BaseAttemptContext; other AttemptContext types throw
        // ClassCastException. Returns null if the last attempt succeeded.
        Preconditions.checkNotNull(context, "context");

        // Get the most recent exception to be thrown. This is the exception that should be thrown
        // to the user, as it will indicate why an HTTP/S request eventually failed.
        return ((BaseAttemptContext) context).mLastException;
    }
}
