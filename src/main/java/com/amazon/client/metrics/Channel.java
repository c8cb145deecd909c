package com.amazon.client.metrics;

/**
 * The channel used to record metrics event.
 */
public enum Channel {
    /**
     * Passed with each event to MetricsFactory.record to choose how it is recorded.
     */
    LOCATION, ANONYMOUS, NON_ANONYMOUS
}
