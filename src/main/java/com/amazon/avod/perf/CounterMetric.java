package com.amazon.avod.perf;

/**
 * A counter metric is simply a metric that tracks quantities but not individual datapoints.
 */
public interface CounterMetric extends Metric {

    /**
     * Returns this {@link CounterMetric}'s increment value.
     */
    public long getIncrementValue();
}
