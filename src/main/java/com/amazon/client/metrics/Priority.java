package com.amazon.client.metrics;

/**
 * A hint for transport and web service of how important it is to deliver this
 * metrics.
 */
public enum Priority {
    NORMAL,

    HIGH,

    /**
     * The reserved values are named for the LOCATION and NON_ANONYMOUS channels.
     */
    RESERVED_FOR_LOCATION_SERVICE,

    RESERVED_FOR_NON_ANONYMOUS_METRICS,

    CRITICAL,
}
