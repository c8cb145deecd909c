/*
 * Held per pipeline as mQueueType in MetricsBatchPipelineConfiguration.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** Where a pipeline keeps its batches. */
public enum BatchQueueType {
    VOLATILE, NON_VOLATILE
}
