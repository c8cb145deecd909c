/*
 * Marks a finished seek: the event time is the start time passed in, and the target, the cache
 * flag and the cause name are exposed as public final fields, the flag also through a getter.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when a seek completes.
 */
public class SeekEndEvent extends PlaybackEvent {
    /**
     * Position sought to.
     */
    public final TimeSpan mTargetSeekTime;
    /**
     * Whether the target is in the cached region.
     */
    public final boolean mIsInCachedRegion;
    /**
     * Name of the SeekAction.SeekCause.
     */
    public final String mSeekCause;

    public SeekEndEvent(final TimeSpan startTime, final TimeSpan targetSeekTime, final boolean isInCachedRegion, final String seekCause) {
        // The second base argument is null, as in the sibling seek events.
        super(startTime, null);
        mTargetSeekTime = targetSeekTime;
        mIsInCachedRegion = isInCachedRegion;
        mSeekCause = seekCause;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
