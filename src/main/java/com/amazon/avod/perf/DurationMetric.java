package com.amazon.avod.perf;

import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

public class DurationMetric implements TimerMetric {
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    public final long mDurationMillis;
    public final String mMetricName;
    public final ImmutableList<String> mTypeList;

    /**
     * Create a new DurationMetric.
     *
     * @param name The name of the metric to report
     * @param typeList The metric taxonomy to use
     * @param durationMillis The time the duration spanned, in milliseconds
     */
    public DurationMetric(final String name, final ImmutableList<String> typeList, final long durationMillis) {
        mMetricName = Preconditions.checkNotNull(name, "name");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        try {
            // A negative duration is not rejected outright. Whether the exception propagates is
            // left to Throwables2, and if it does not, the negative value is still stored below.
            Preconditions2.checkNonNegative(durationMillis, "durationMillis");
        } catch (final IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        mDurationMillis = durationMillis;
    }

    @Override
    public final long getStartTimeMillis() {
        // Duration metrics don't have a start time
        return -1;
    }

    @Override
    public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatted text the same whatever the device locale is.
        return String.format(Locale.US, "Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
