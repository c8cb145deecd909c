/*
 * With URGENT, GenericMetricsServiceAdapter sends a pipeline's batch after every record.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** When a pipeline sends its batches. */
public enum BatchTransmitterType {
    PERIODIC, URGENT
}
