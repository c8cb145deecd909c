/*
 * Primed by before once per context, then asked for a wait in milliseconds based on that context.
 */
package com.amazon.bolthttp.policy;

/**
 * Decides how long to wait before the next attempt.
 */
public interface BackoffPolicy<C extends AttemptContext> {
    /** Called once with a new context, before its first attempt. */
    void before(C context);

    long getBackoffMillis(C context);
}
