/*
 * Primed by before once per context, then asked for three separate millisecond timeouts, which can
 * differ per attempt because each one takes the context.
 */
package com.amazon.bolthttp.policy;

/**
 * Gives the timeouts of an attempt: waiting for connectivity, connecting and reading; -1 keeps
 * the client's own.
 */
public interface TimeoutPolicy<C extends AttemptContext> {
    /** Called once with a new context, before its first attempt. */
    void before(C context);

    long getConnectivityTimeoutMillis(C context);

    long getConnectTimeoutMillis(C context);

    long getReadTimeoutMillis(C context);
}
