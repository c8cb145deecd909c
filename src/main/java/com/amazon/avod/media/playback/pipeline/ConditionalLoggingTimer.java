package com.amazon.avod.media.playback.pipeline;

import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * Low-overhead conditional logging timer (only log stop time if a condition is met). Use this
 * anywhere that there's already a circumstance in which you're printing the time of something, but
 * you also want the time logged if something went wrong.
 *
 * WARNING: This type isn't thread-safe.
 */
public class ConditionalLoggingTimer {
    /** Measures the elapsed time. */
    public final Stopwatch mStopwatch;
    /** The tag to log for any log messages. */
    public String mTag;

    /** Private default constructor which enforces the factory pattern. */
    private ConditionalLoggingTimer() {
        mStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        mTag = null;
    }

    /** Creates a new timer. */
    public static ConditionalLoggingTimer create() {
        return new ConditionalLoggingTimer();
    }

    /** Starts the timer. Stops it first if it is running. */
    public void start() {
        // Guava's Stopwatch.start throws IllegalStateException if the watch is already running, so
        // a running timer is stopped before restarting.
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
        // Reset so the elapsed time starts from zero instead of adding to earlier runs.
        mStopwatch.reset();
        mStopwatch.start();
    }

    /** Stops the timer. Logs the time if running. */
    public void stop(String traceName) {
        final TimeUnit unit = TimeUnit.MILLISECONDS;
        // Stop and log only if running, so a second stop call logs nothing and never reaches
        // Stopwatch.stop, which throws when already stopped.
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();

            // Conversion truncates, e.g. 1,999,999 ns becomes 1 ms.
            final long durationMs = unit.convert(mStopwatch.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            // traceName is null-checked only when the timer was running.
            DLog.logf("Operation %s took duration %s (unit %s, tag %s)", Preconditions.checkNotNull(traceName, "traceName"),
                    durationMs, unit, mTag);
        }
    }

    /** Stops the timer. Logs the time if running and timer is greater than expectedMs. */
    public void stop(final String traceName, final long expectedMs) {
        final TimeUnit unit = TimeUnit.MILLISECONDS;
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();

            final long durationMs = unit.convert(mStopwatch.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
            // Strictly greater: a duration equal to expectedMs is not logged.
            if (durationMs > expectedMs) {
                DLog.logf("Operation %s exceeded threshold (expected %s, actual %s, unit %s, tag %s)",
                        Preconditions.checkNotNull(traceName, "traceName"), expectedMs, durationMs, unit, mTag);
            }
        }
    }
}
