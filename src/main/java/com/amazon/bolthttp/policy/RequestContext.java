package com.amazon.bolthttp.policy;

import android.os.SystemClock;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

/**
 * This class represents the context for a single request. It contains mutable attributes about the
 * state of an overall HTTP/S request outside any child contexts.
 * <p>
 * This class is very simple, boring class that tracks state common to all policies, notably the
 * attempt count. Then, {@link NetworkContext} and others add different types of
 * options to the base strategy context.
 */
public final class RequestContext extends BaseAttemptContext {

    /**
     * Create the request context for the given input values.
     *
     * @param request The request whose context is being created.
     */
    public RequestContext(final Request<?> request) {
        super();

        // The request is only null-checked; this context does not keep it.
        Preconditions.checkNotNull(request, "request");
    }


    @Override
    public long getTimeMillis() {
        // Uses the same monotonic clock as NetworkContext, so elapsed times of the two contexts
        // are comparable.
        return SystemClock.elapsedRealtime();
    }
}
