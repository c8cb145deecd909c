// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.mobi.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Counts named metrics of the sign-in library. */
public class MetricsEmitter {
    private final Map<String, Integer> mCounters = new ConcurrentHashMap<>();

    public void incrementCounterAndRecord(String name) {
        mCounters.merge(name, 1, Integer::sum);
    }

    public int getCount(String name) {
        return mCounters.getOrDefault(name, 0);
    }
}
