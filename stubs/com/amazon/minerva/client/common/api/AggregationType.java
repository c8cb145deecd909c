// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

/** How values of one name are combined. */
public enum AggregationType {
    SIMPLE_AVG, SIMPLE_SUM
}
