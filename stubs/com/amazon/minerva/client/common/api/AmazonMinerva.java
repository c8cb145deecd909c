// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

/** Records metric events. */
public interface AmazonMinerva {
    void record(MetricEvent event);

    /** Sends the kept events now. */
    void flush();

    void shutdown();
}
