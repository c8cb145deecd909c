/*
 * Holds a counter value in mAtomicLong, which starts at zero and can be updated atomically from
 * any thread. Every instance shares the single static REPORTER.
 */
package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicLong;

public class DelayedCounter {
    public static final Reporter REPORTER = new Reporter();

    public final AtomicLong mAtomicLong = new AtomicLong(0);

    public DelayedCounter(final String counterName, final ImmutableList<String> typeList) {
    }

    public static class Reporter {
    }
}
