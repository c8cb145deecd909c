/*
 * Copies the live time-window settings from a PlaybackConfig once, at construction, so later
 * config changes don't reach these fields; the ExponentialBackoff gets the start threshold,
 * maximum threshold and growth factor.
 */
package com.amazon.avod.playback.player;

import com.amazon.avod.util.ExponentialBackoff;
import com.google.common.base.Preconditions;

/**
 * Tracks the live timeline's window threshold.
 */
public class PlaybackLiveTimeWindowTracker {
    public final ExponentialBackoff mExponentialBackoff;
    public long mCurrentLiveWindowsStartTimeThreshold;
    public final long mTimeWindowStartThreshold;
    public final boolean mIsExponentialTimeWindowStartThresholdEnabled;

    public PlaybackLiveTimeWindowTracker(final PlaybackConfig config) {

        mIsExponentialTimeWindowStartThresholdEnabled = config.mIsExponentialTimeWindowStartThresholdEnabled.getValue();
        mTimeWindowStartThreshold = config.mTimeWindowStartThreshold.getValue().getTotalMilliseconds();
        // The mutable current threshold begins at the configured start, which is 10000 ms by
        // default.
        mCurrentLiveWindowsStartTimeThreshold = mTimeWindowStartThreshold;

        // With the defaults, the backoff receives a 10000 ms start, a 60000 ms maximum and a
        // factor of 2.
        mExponentialBackoff = Preconditions.checkNotNull(
                new ExponentialBackoff(config.mTimeWindowStartThreshold.getValue().getTotalMilliseconds(),
                        config.mTimeWindowStartMaxThreshold.getValue().getTotalMilliseconds(),
                        config.getExponentialTimeWindowStartFactor()),
                "exponentialBackoff");
    }
}
