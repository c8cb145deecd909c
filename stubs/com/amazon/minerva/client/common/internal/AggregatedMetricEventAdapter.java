// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal;

import com.amazon.minerva.client.common.api.AggregationType;

/** A metric event whose values of one name are combined. */
public interface AggregatedMetricEventAdapter extends MetricEventAdapter {
    void addAggregatedDouble(String name, double value, AggregationType aggregationType);

    void addAggregatedLong(String name, long value, AggregationType aggregationType);
}
