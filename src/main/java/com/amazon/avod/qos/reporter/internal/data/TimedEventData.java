package com.amazon.avod.qos.reporter.internal.data;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.internal.DurationTimer;

/**
 * Tracks the cumulative duration of a timed event.
 */
public class TimedEventData {
    public TimeSpan mCumulativeDuration;
    public final DurationTimer mEventTimer;

    public TimedEventData() {
        final DurationTimer eventTimer = new DurationTimer();
        // Starts at zero, so an event whose timer never started reports 0.
        mCumulativeDuration = TimeSpan.ZERO;
        mEventTimer = eventTimer;
    }

    /**
     * Returns the cumulative duration in milliseconds, including the running timer up to the given time.
     */
    public long getCumulativeTime(final TimeSpan currentTime) {
        final long totalMilliseconds = mCumulativeDuration.getTotalMilliseconds();
        // While the timer runs, the open interval up to currentTime is added; for example, 3000 ms
        // accumulated plus 500 ms elapsed gives 3500.
        return mEventTimer.isStarted()
                ? totalMilliseconds + mEventTimer.elapsedUntil(currentTime).getTotalMilliseconds()
                : totalMilliseconds;
    }
}
