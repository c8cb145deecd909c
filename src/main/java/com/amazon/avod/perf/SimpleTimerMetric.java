/*
 * Holds one finished timing measurement as immutable fields: a name, a list of type labels, a
 * start time and a duration in milliseconds. The TimerMetric getters return these fields
 * unchanged, and the three-argument constructor fills the type list with DEFAULT_TYPE_LIST and
 * hands off to the four-argument one.
 */
package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * A bare-bones implementation of the {@link TimerMetric} interface
 */
public class SimpleTimerMetric implements TimerMetric {
    /**
     * Single-entry list used whenever no type list is given, so a consumer reading the last entry,
     * as FileReporter's records do, gets "Metric".
     */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");
    
    public final String mMetricName;
    public final ImmutableList<String> mTypeList;
    public final long mStartTimeMillis;
    public final long mDurationMillis;
    
    public SimpleTimerMetric(final String metricName, final long startTimeMillis, final long durationMillis){
        this(metricName, DEFAULT_TYPE_LIST, startTimeMillis, durationMillis);
    }
    
    /**
     * No argument is checked, so a null name or type list is stored as is and only surfaces when a
     * caller uses the getter's result.
     */
    public SimpleTimerMetric(final String metricName,
                                final ImmutableList<String> typeList,
                                final long startTimeMillis,
                                final long durationMillis){
        mMetricName = metricName;
        mTypeList = typeList;
        mStartTimeMillis = startTimeMillis;
        mDurationMillis = durationMillis;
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
    public final long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    public String toString() {
        // Leaves out the start time; Locale.US keeps the output format the same whatever the
        // device locale.
        return String.format(Locale.US, "Metric[name=%s, type=%s, duration=%s]",
                             mMetricName, mTypeList, mDurationMillis);
    }
}
