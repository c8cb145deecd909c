package com.amazon.avod.perf;

/**
 * The priority of a metric.
 */
public enum MetricPriority {
    /**
     * Declared first, HIGH has the lower ordinal and so sorts ahead of NORMAL under natural enum
     * order.
     */
    HIGH,
    NORMAL;
}
