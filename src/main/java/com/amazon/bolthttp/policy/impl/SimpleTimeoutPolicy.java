package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.TimeoutPolicy;

import java.util.concurrent.TimeUnit;

/**
 * A simple timeout policy with configurable connectivity, connect, and read timeouts.
 * <p>
 * Reasonable defaults are provided for convenience.
 */
public class SimpleTimeoutPolicy implements TimeoutPolicy<AttemptContext> {

    /**
     * The default timeout, suitable for experimentally checking the system's network connectivity
     * state.
     */
    public  static final long DEFAULT_CONNECTIVITY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * The connection timeout for one attempt of a request, in milliseconds.
     */
    public static final long DEFAULT_CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * The default read timeout for one attempt of a request, in milliseconds.
     */
    public static final long DEFAULT_READ_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * The timeout on the connection attempt to the host, used to detect the online state.
     */
    public final long mConnectivityTimeoutMillis;

    /**
     * The connection timeout for one attempt of a request, in milliseconds.
     */
    public final long mConnectTimeoutMillis;

    /**
     * The read timeout for one attempt of a request, in milliseconds.
     */
    public final long mReadTimeoutMillis;


    /**
     * Construct the timeout policy, using the built-in default values defined by
     * {@link #DEFAULT_CONNECTIVITY_TIMEOUT_MILLIS}, {@link #DEFAULT_CONNECT_TIMEOUT_MILLIS} and
     * {@link #DEFAULT_READ_TIMEOUT_MILLIS}.
     */
    public SimpleTimeoutPolicy() {
        // Defaults are 5000, 5000 and 10000 ms.
        this(DEFAULT_CONNECTIVITY_TIMEOUT_MILLIS,
                DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * Construct a simple timeout policy based on the given timeouts.
     *
     * @param connectivityTimeoutMillis The amount of time to wait for a network connection attempt
     *                                  when checking the current network connectivity.
     * @param connectTimeoutMillis The connection timeout for one attempt of a request, in
     *                             milliseconds.
     * @param readTimeoutMillis The read timeout for one attempt of a request, in milliseconds.
     */
    public SimpleTimeoutPolicy(final long connectivityTimeoutMillis,
                               final long connectTimeoutMillis,
                               final long readTimeoutMillis) {
        super();

        // Zero passes these checks; negatives are rejected in argument order, so only the first
        // bad one is reported.
        if (connectivityTimeoutMillis < 0) {
            throw new IllegalArgumentException("connectivityTimeoutMillis < 0");
        } else if (connectTimeoutMillis < 0) {
            throw new IllegalArgumentException("connectTimeoutMillis < 0");
        } else if (readTimeoutMillis < 0) {
            throw new IllegalArgumentException("readTimeoutMillis < 0");
        }

        mConnectivityTimeoutMillis = connectivityTimeoutMillis;
        mConnectTimeoutMillis = connectTimeoutMillis;
        mReadTimeoutMillis = readTimeoutMillis;
    }


    /**
     * Nothing to prepare, because the timeouts do not depend on per-attempt state.
     */
    @Override
    public void before(final AttemptContext context) {
        // This method deliberately does nothing.
    }


    @Override
    public long getConnectivityTimeoutMillis(final AttemptContext attemptContext) {
        // Each getter ignores the attempt context, so every attempt gets the same timeout and
        // timeouts do not grow across retries.
        return mConnectivityTimeoutMillis;
    }

    @Override
    public long getConnectTimeoutMillis(final AttemptContext attemptContext) {
        return mConnectTimeoutMillis;
    }

    @Override
    public long getReadTimeoutMillis(final AttemptContext attemptContext) {
        return mReadTimeoutMillis;
    }
}
