package com.amazon.avod.qos;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.util.sequence.AbstractIntSequence;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Block events from being reported if not enough time has elapsed.
 */
public class EventThrottle {

    public final AbstractIntSequence mThrottleSequence;
    public final TimeUnit mSequenceTimeUnit;

    public final DurationTimer mTimeSinceLastReport = new DurationTimer();
    public TimeSpan mTimeUntilNextReport;

    /**
     * The sequence values are read as seconds.
     */
    public EventThrottle(@Nonnull final AbstractIntSequence throttleSequence) {
        this(throttleSequence, TimeUnit.SECONDS);
    }

    public EventThrottle(@Nonnull final AbstractIntSequence throttleSequence,
            @Nonnull final TimeUnit timeUnit) {
        mThrottleSequence = throttleSequence;
        mSequenceTimeUnit = timeUnit;
    }

    /**
     * Call this method to pull the next value from the sequence into the length of time to wait.
     */
    public void onEvent() {
        TimeSpan now = TimeSpan.now();
        int nextValue = mThrottleSequence.getNextValue();

        // Converts with mSequenceTimeUnit, so a value of 5 with SECONDS gives a 5,000,000,000 ns
        // wait.
        mTimeUntilNextReport = new TimeSpan(mSequenceTimeUnit.toNanos(nextValue));
        mTimeSinceLastReport.mStartTime = now;
    }

    /**
     * Returns true if its a good time to report something.
     *
     * This class has no knowledge of what it is or should be reporting.
     */
    public boolean shouldSendEvent() {
        TimeSpan now = TimeSpan.now();
        // True before any onEvent call. After that, it is true only once the time since the last
        // onEvent reaches mTimeUntilNextReport; exactly equal counts as reached.
        return !mTimeSinceLastReport.isStarted()
                || mTimeUntilNextReport.compareTo(mTimeSinceLastReport.elapsedUntil(now)) <= 0;
    }
}
