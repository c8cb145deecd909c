// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

import com.amazon.minerva.client.common.api.callback.MetricRecordCallback;

/** Records metric events and reports those it does not record. */
public interface AmazonMinervaV2 extends AmazonMinerva {
    void record(MetricEvent event, MetricRecordCallback callback);
}
