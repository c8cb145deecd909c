/*
 * Reports slow rendering: the media time rendered against the wall-clock time that passed in the
 * interval, and how many low intervals came in a row. The two durations give the effective rate;
 * for example, 500 ms rendered in 1000 ms is half speed.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when the rendered frame rate stays low over consecutive check intervals.
 */
public class LowFpsEvent extends PlaybackEvent {
    /**
     * Media time rendered in the interval.
     */
    public final TimeSpan mRenderedDuration;
    /**
     * Wall-clock time of the interval.
     */
    public final TimeSpan mRealtimeDuration;
    /**
     * Number of consecutive low intervals.
     */
    public final int mConsecutiveCount;

    public LowFpsEvent(final TimeSpan startTime, final TimeSpan renderedDuration, final TimeSpan realtimeDuration, final int consecutiveCount) {
        super(startTime, null);
        mRenderedDuration = renderedDuration;
        mRealtimeDuration = realtimeDuration;
        mConsecutiveCount = consecutiveCount;
    }

    public int getConsecutiveCount() {
        return mConsecutiveCount;
    }
}
