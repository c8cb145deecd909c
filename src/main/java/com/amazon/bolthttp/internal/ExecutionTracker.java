package com.amazon.bolthttp.internal;

import android.os.SystemClock;

/**
 * Tracks the time at which handling of a request started.
 */
public class ExecutionTracker {
    public final long mStartTime;

    /**
     * No instance creation, only use {@code ExecutionTracker#start}.
     */
    private ExecutionTracker() {
        // elapsedRealtime() counts milliseconds since boot, including sleep, and ignores
        // wall-clock changes. It therefore suits durations only.
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts tracking execution stats at the current time.
     *
     * @return the new tracker for execution stats.
     */
    public static ExecutionTracker start() {
        return new ExecutionTracker();
    }
}
