/*
 * Holds the settings and counters for spotting a low video frame rate. The constructor reads two
 * millisecond intervals from PlaybackConfig and stores them in nanoseconds, along with the
 * required count of consecutive low intervals and the event transport.
 */
package com.amazon.avod.playback.player;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;

/**
 * Detects when video FPS becomes very low.
 */
public class LowFpsChecker {
    public final long mRendererTimeCheckIntervalInNanoseconds;
    public final long mRealtimeDriftThresholdInNanoseconds;
    public final PlaybackEventTransport mEventTransport;
    public final int mConsecutiveLowFpsIntervalsRequired;

    // Tracking variables
    public long mLastRealtimeRenderedCheckInNanoseconds  = 0;
    /**
     * These tracking values are public, mutable fields that start at zero.
     */
    public long mLastRenderedTimestampInNanoseconds = 0;
    public int mConsecutiveLowFpsIntervals = 0;


    public LowFpsChecker(final PlaybackConfig config,
                         final PlaybackEventTransport eventTransport) {
        // The config value is narrowed with intValue before conversion, so for example 500 ms
        // becomes 500,000,000 ns.
        mRendererTimeCheckIntervalInNanoseconds =
                TimeSpan.fromMilliseconds(config.mRenderedTimeCheckIntervalMillis.getValue().intValue()).mTimeNanoSeconds;

        mRealtimeDriftThresholdInNanoseconds = TimeSpan.fromMilliseconds(
                config.mRealtimeDriftThresholdMillis.getValue().intValue())
                .mTimeNanoSeconds;

        mConsecutiveLowFpsIntervalsRequired = config.getConsecutiveLowFpsIntervalsRequired();
        mEventTransport = eventTransport;
    }
}
