// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

import com.amazon.minerva.client.common.internal.AggregatedMetricEventAdapter;

/** An event whose values of one name are combined. */
public class AggregatedMetricEvent extends MetricEvent {
    public AggregatedMetricEvent(AggregatedMetricEventAdapter delegate) {
        super(delegate);
    }

    public void addAggregatedDouble(String name, double value, AggregationType aggregationType) {
        ((AggregatedMetricEventAdapter) getMetricEventDelegate()).addAggregatedDouble(name, value, aggregationType);
    }
}
