/*
 * Marks the start of a seek, with the event time passed in and the target position and whether it
 * is already cached, readable as fields or through getters.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when a seek starts.
 */
public class SeekStartEvent extends PlaybackEvent {
    /**
     * Position sought to.
     */
    public final TimeSpan mTargetTimeStamp;
    /**
     * Whether the target is in the cached region.
     */
    public final boolean mIsInCachedRegion;

    public SeekStartEvent(final TimeSpan startTime, final TimeSpan targetTimeStamp, final boolean isInCachedRegion) {
        // The base event gets the start time, not the target; the target is held separately.
        super(startTime, null);
        mTargetTimeStamp = targetTimeStamp;
        mIsInCachedRegion = isInCachedRegion;
    }

    public TimeSpan getTargetTimestamp() {
        return mTargetTimeStamp;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
