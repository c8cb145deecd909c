/*
 * Adds a start time and a duration, both in milliseconds, to a metric.
 */
package com.amazon.avod.perf;

/**
 * A metric that records a duration.
 */
public interface TimerMetric extends Metric {
    long getStartTimeMillis();

    long getDurationMillis();
}
