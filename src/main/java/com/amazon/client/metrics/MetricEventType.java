package com.amazon.client.metrics;

/**
 * The type of a metric event.
 */
public enum MetricEventType {
    /**
     * One of these is given to createConcurrentMetricEvent for every event.
     */
    AGGREGATING, AVERAGING,
}
