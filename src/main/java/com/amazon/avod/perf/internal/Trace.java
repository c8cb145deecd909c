/*
 * Mutable record of one traced activity: the start time is set from outside, and end stamps the
 * end time from SystemClock and settles which start time to keep.
 */
package com.amazon.avod.perf.internal;

import android.os.SystemClock;

import com.amazon.avod.perf.TraceKey;

import java.util.Locale;

/**
 * A {@link Trace} records the start and end time of an activity identified by a {@link TraceKey}.
 */
public final class Trace {
    public final TraceKey mKey;
    public long mStartTime = 0;
    public long mEndTime = 0;

    public String mOverriddenName = null;
    public boolean mHasExactStartTime = false;

    public Trace(final TraceKey key) {
        mKey = key;
    }

    public void end(final String overriddenName, final long estimatedStartTime) {
        mOverriddenName = overriddenName;
        mEndTime = SystemClock.elapsedRealtime();
        // If no earlier start was recorded, the estimate wins: a start of 0 with an estimate of
        // 1200 gives a start of 1200 and an inexact flag.
        mHasExactStartTime = mStartTime >= estimatedStartTime;
        mStartTime = mHasExactStartTime? mStartTime : estimatedStartTime;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s[key=%s, duration=%s]", Trace.class.getSimpleName(), mKey.toString(), mEndTime - mStartTime);
    }
}
