/*
 * Keeps delayed counters in a HashMap keyed by CounterKey, so a counter name and a type list
 * together pick out one counter. Every tracker built by the no-argument constructor uses the
 * shared static COUNTER_FACTORY.
 */
package com.amazon.avod.perf;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds delayed counters keyed by counter name and type list.
 */
public class DelayedCountersTracker {
    public static final CounterFactory COUNTER_FACTORY = new CounterFactory();

    public final CounterFactory mCounterFactory;
    public final Map<CounterKey, DelayedCounter> mMap;

    public DelayedCountersTracker() {
        mMap = new HashMap<>();
        mCounterFactory = COUNTER_FACTORY;
    }

    public static class CounterKey {
        public final String mCounterName;
        public final ImmutableList<String> mTypeList;

        public CounterKey(final String counterName, final ImmutableList<String> typeList) {
            mCounterName = counterName;
            mTypeList = typeList;
        }

        @Override
        public boolean equals(final Object o) {
            // Parsed as instanceof && (o == this || (names equal && lists equal)). Two keys match
            // only when both fields are equal, and Objects.equal treats two nulls as equal.
            return (o instanceof CounterKey)
                && (o == this || Objects.equal(mCounterName, ((CounterKey)o).mCounterName)
                && Objects.equal(mTypeList, ((CounterKey)o).mTypeList));
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal keys fall in the same
            // bucket. ImmutableList hashes by its elements, so lists with the same contents give
            // matching keys.
            return Arrays.hashCode(new Object[] { mCounterName, mTypeList });
        }
    }

    public static class CounterFactory {
        public CounterFactory() {

        }
    }
}
