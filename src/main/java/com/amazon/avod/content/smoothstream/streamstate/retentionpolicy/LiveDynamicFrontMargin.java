/*
 * A mutable holder of three nanosecond values.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

/**
 * How far behind the live edge a live stream stays. The margin starts at zero and grows by a step,
 * up to a maximum, each time a fragment at the edge is not yet on the CDN.
 */
public class LiveDynamicFrontMargin {
    public final long mMaxFrontMarginNanos;
    public final long mIncreaseStepNanos;
    /**
     * Not set by the constructor, so it starts at 0. It is public and non-final, so it is updated
     * by code outside this class.
     */
    public long mCurrentFrontMarginNanos;

    public LiveDynamicFrontMargin(final long maxFrontMarginNanos, final long increaseStepNanos) {
        mMaxFrontMarginNanos = maxFrontMarginNanos;
        mIncreaseStepNanos = increaseStepNanos;
    }
}
