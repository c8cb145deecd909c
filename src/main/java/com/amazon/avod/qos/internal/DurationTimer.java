package com.amazon.avod.qos.internal;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nullable;

/**
 * Helper object which acts as a stopwatch, measuring the time elapsed since its start time. It returns zero if the timer has not
 * started yet.
 */
public class DurationTimer {

    /**
     * Stores the potential start time for this timer. If null, then it has not started.
     */
    public TimeSpan mStartTime;

    /**
     * Returns the amount of time that has elapsed between the start time and the given time, or zero if either is missing.
     *
     * @return the duration of the timer in milliseconds
     */
    public long elapsedMillisUntil(@Nullable final TimeSpan now) {
        // Returns 0 when the timer has not started or when now is null.
        return elapsedUntil(now).getTotalMilliseconds();
    }

    /**
     * Returns the amount of time that has elapsed between the start time and the given time, or zero if either is missing.
     *
     * @return the duration of the timer in timespans
     */
    public TimeSpan elapsedUntil(@Nullable final TimeSpan now) {
        // The field is read once, so the null check and the difference both use the same start
        // value.
        final TimeSpan start = mStartTime;

        if (start != null && now != null) {
            return TimeSpan.difference(start, now);
        }

        // A timer that never started and a zero elapsed time give the same result here. Use
        // isStarted() to tell them apart.
        return TimeSpan.ZERO;
    }

    /**
     * Gets whether the timer was started or not.
     *
     * @return True if the timer was started
     */
    public boolean isStarted() {
        return mStartTime != null;
    }

}
