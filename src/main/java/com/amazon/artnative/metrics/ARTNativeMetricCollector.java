/*
 * Contract for a metrics sink: accept each routed Event and report a name.
 */
package com.amazon.artnative.metrics;

/**
 * Takes the metric events that {@link ARTNativeMetrics} routes to it; collectors are told apart by
 * name.
 */
public interface ARTNativeMetricCollector {
    void recordEvent(Event event);

    String getName();
}
