package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.ConnectivityTimeoutException;
import com.google.common.collect.ImmutableSet;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * A simple utility class to centralize the different types of known retryable exceptions, for
 * extension and consistency.
 */
public final class Retryability {

    /**
     * A set of internal exceptions that are highly likely to be intermittent.
     *
     * @see #AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS
     */
    public static final ImmutableSet<Class<? extends Exception>>
        SAFE_RETRYABLE_NETWORK_EXCEPTIONS = ImmutableSet.<Class<? extends Exception>>of(
            UnknownHostException.class,
            ConnectException.class,
            SSLException.class,
            SSLHandshakeException.class);

    /**
     * A set of internal exceptions that could be retryable, because they have a reasonable chance
     * of being intermittent.
     * This is a more aggressive version than SAFE_RETRYABLE_NETWORK_EXCEPTIONS.
     *
     * Use with caution; being too aggressive with retries can cause problems.
     */
    public static final ImmutableSet<Class<? extends Exception>>
        AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS;

    static {
        // Static fields initialize in source order, so SAFE_RETRYABLE_NETWORK_EXCEPTIONS is
        // already filled when this block runs.
        final ImmutableSet.Builder<Class<? extends Exception>> builder =
            new ImmutableSet.Builder<>();
        // Starting from the safe set makes the aggressive set always a superset of it.
        // SimpleRetryPolicy matches by exact class, which is why SSLHandshakeException is listed
        // beside its superclass.
        builder.addAll(SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
        builder.add(ConnectivityTimeoutException.class);
        // Timeouts are retried only under the aggressive set.
        builder.add(SocketTimeoutException.class);
        AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS = builder.build();
    }
}
