/*
 * Describes one counter update: a name, a type list and the amount to add. All three are fixed at
 * construction and returned unchanged by the getters.
 */
package com.amazon.avod.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

/**
 * A counter metric that adds a fixed value to a named counter.
 */
public class SimpleCounterMetric implements CounterMetric {
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Counter");

    public final String mCounterMetricName;
    public final ImmutableList<String> mTypeList;
    public final long mIncrementValue;

    public SimpleCounterMetric(final String counterName) {
        // Falls back to the Counter type list and an increment of 1, so new
        // SimpleCounterMetric("X") adds 1 to X.
        this(counterName, DEFAULT_TYPE_LIST, 1);
    }

    public SimpleCounterMetric(final String counterName,
                               final ImmutableList<String> typeList,
                               final long valueToAddToCounter) {
        mCounterMetricName = Preconditions.checkNotNull(counterName, "counterName");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        // The increment is stored as given, with no range check, so zero or negative values pass
        // through.
        mIncrementValue = valueToAddToCounter;
    }

    @Override
    public long getIncrementValue() {
        return mIncrementValue;
    }

    @Override
    public String getName() {
        return mCounterMetricName;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    public String toString() {
        // Uses Locale.US for formatting. For example, name Foo with the default types and
        // increment 1 gives Metric[name=Foo, type=[Counter], val=1].
        return String.format(Locale.US, "Metric[name=%s, type=%s, val=%s]", mCounterMetricName, mTypeList, mIncrementValue);
    }
}
