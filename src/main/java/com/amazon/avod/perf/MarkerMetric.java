package com.amazon.avod.perf;

/**
 * A metric the {@link Profiler} advances on every marker until it completes.
 */
public interface MarkerMetric extends Metric {
    /**
     * @return true once the metric is complete and should be reported.
     */
    boolean onMarker();

    /**
     * Starts the metric over after it was reported.
     */
    void reset();
}
