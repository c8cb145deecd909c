/*
 * Tracks a sync backoff in elapsed-realtime milliseconds. The fields start at zero, so until they
 * are set the wait is 0 and the window is one minute. The wait is clamped so it never goes below
 * 0.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import android.os.SystemClock;

/**
 * When the next sync may be made, and why (10: after a successful sync, 20: after a failure). The
 * window after failures doubles with each attempt, from one minute.
 */
public class ArcusThrottler {
    private static final long BASE_WINDOW_MS = 60000L;
    public int mSyncAttempts;
    public long mNextSyncAttemptTime;
    public int mCause;

    public long getTimeToNextSyncInMS() {
        return Math.max(0L, mNextSyncAttemptTime - SystemClock.elapsedRealtime());
    }

    public int getCause() {
        return mCause;
    }

    public long getCurrentWindowSizeInMS() {
        // The shift doubles the window for each attempt, with the attempt count capped at 20. For
        // example, 3 attempts give 60000 << 3 = 480000 ms.
        return BASE_WINDOW_MS << Math.min(mSyncAttempts, 20);
    }
}
