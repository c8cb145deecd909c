package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  A timer which runs a task once a timeout has elapsed since it was started.
 */
public class AdEnabledPlaybackTimer {

    public final TimeSpan mTimeout;
    public Timer mTimer;

    /**
     * Creates an {@link AdEnabledPlaybackTimer} with the given timeout.
     */
    public AdEnabledPlaybackTimer(final TimeSpan timeout) {
        mTimeout = timeout;
    }

    /**
     * Start the timer. The parameter TimerTask can be used to schedule a trigger when
     * the timer times out. Does nothing if the timeout is {@link TimeSpan#MAX_VALUE}.
     * @param task A TimerTask to schedule upon timeout.
     */
    public void start(TimerTask task) {
        // A timeout of MAX_VALUE means no timeout. No Timer is created, and the task may then be
        // null.
        if (!mTimeout.equals(TimeSpan.MAX_VALUE)) {
            Objects.requireNonNull(task);
            // Each start creates a new Timer. Call stop before starting again, because a second
            // start replaces mTimer and stop then cancels only the newest Timer.
            mTimer = new Timer();
            mTimer.schedule(task, mTimeout.getTotalMilliseconds());
        }
    }

    /**
     * Stop the timer and reset state.
     */
    public void stop() {
        if (mTimer != null) {
            // Calling stop before start, or calling it twice, does nothing.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
