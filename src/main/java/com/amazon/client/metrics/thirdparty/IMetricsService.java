/*
 * BatchingService in GenericMetricsServiceAdapter implements this: record appends to the batch of
 * its priority and channel pipeline, and flush sends each batch on the caller's thread.
 */
package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.Priority;

import java.util.List;

/** The service that batches and sends metric events. */
public interface IMetricsService {
    void record(Priority priority, Channel channel, String program, String source, long timestamp,
            List<DataPointEnvelope> dataPoints);

    /** Sends every batch now. */
    void flush();
}
