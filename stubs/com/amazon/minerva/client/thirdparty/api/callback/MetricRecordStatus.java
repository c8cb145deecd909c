// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.thirdparty.api.callback;

/** Why an event was not recorded. */
public enum MetricRecordStatus {
    THROTTLED, INVALID_METRIC_EVENT, SAMPLED, NOT_ALLOWED
}
