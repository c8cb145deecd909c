// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api.callback;

import com.amazon.minerva.client.common.api.MetricEvent;

/** Told when an event is not recorded. */
public interface MetricRecordCallback {
    void onError(MetricRecordStatus status, MetricEvent event);
}
