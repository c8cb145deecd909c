// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal;

import com.amazon.minerva.client.common.api.MetricEvent;

/** The client behind {@link com.amazon.minerva.client.common.api.AmazonMinerva}. */
public interface AmazonMinervaAdapter {
    void record(MetricEvent event);

    void shutdown();

    void shutdownWithUpload();

    void flush();
}
