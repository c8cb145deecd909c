/*
 * Primed by before once per context. shouldRetry gates each further attempt, and
 * getReturnedException supplies the failure when retrying stops.
 */
package com.amazon.bolthttp.policy;

/**
 * Decides whether another attempt is made, and which exception ends the request when not.
 */
public interface RetryPolicy<C extends AttemptContext> {
    /** Called once with a new context, before its first attempt. */
    void before(C context);

    boolean shouldRetry(C context);

    Exception getReturnedException(C context);
}
