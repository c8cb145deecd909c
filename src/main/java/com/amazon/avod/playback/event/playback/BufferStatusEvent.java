/*
 * Reports buffering progress together with the cached-region state when buffering started and the
 * state now. A listener can compare the two to see whether the position moved into or out of the
 * cached region during buffering.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted while buffering with the fill progress.
 */
public class BufferStatusEvent extends PlaybackEvent {
    public final float mProgressPercent;
    /**
     * Cached-region state when buffering started.
     */
    public final boolean mOldInCachedRegion;
    /**
     * Cached-region state now.
     */
    public final boolean mNewInCachedRegion;

    public BufferStatusEvent(final TimeSpan startTime, final float progressPercent, final boolean oldInCachedRegion, final boolean newInCachedRegion) {
        super(startTime, null);
        mProgressPercent = progressPercent;
        mOldInCachedRegion = oldInCachedRegion;
        mNewInCachedRegion = newInCachedRegion;
    }

    public float getProgressPercent() {
        return mProgressPercent;
    }

    /**
     * Returns the current state, which is mNewInCachedRegion. The state from when buffering
     * started comes from wasInCachedRegion, so the two names map to different fields.
     */
    public boolean isInCachedRegion() {
        return mNewInCachedRegion;
    }

    public boolean wasInCachedRegion() {
        return mOldInCachedRegion;
    }
}
