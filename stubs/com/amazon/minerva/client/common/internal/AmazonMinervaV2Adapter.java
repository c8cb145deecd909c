// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal;

import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback;

/** A client that reports events it does not record. */
public interface AmazonMinervaV2Adapter extends AmazonMinervaAdapter {
    void record(MetricEvent event, MetricRecordCallback callback);
}
