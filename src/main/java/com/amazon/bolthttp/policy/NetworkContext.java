package com.amazon.bolthttp.policy;

import android.os.SystemClock;

import com.google.common.base.Preconditions;

/**
 * This class represents the context for the network connection strategy. It contains mutable
 * attributes about the state of a connectivity check I/O operation.
 * <p>
 * This class adds different types of options to the base strategy context.
 */
public final class NetworkContext extends BaseAttemptContext {

    /**
     * The parent context. Never null.
     */
    public final RequestContext mRequestContext;


    /**
     * Construct a network strategy context object.
     *
     * @param requestContext The parent context. Should always be non-null.
     */
    public NetworkContext(final RequestContext requestContext) {
        super();

        // A null parent fails construction, so mRequestContext is never null.
        Preconditions.checkNotNull(requestContext, "requestContext");
        this.mRequestContext = requestContext;
    }


    @Override
    public long getTimeMillis() {
        // elapsedRealtime is monotonic and keeps counting during sleep, so elapsed times are not
        // disturbed by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }
}
