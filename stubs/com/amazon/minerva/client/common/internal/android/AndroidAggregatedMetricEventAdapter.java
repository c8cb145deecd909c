// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal.android;

import com.amazon.minerva.client.common.api.AggregationType;
import com.amazon.minerva.client.common.internal.AggregatedMetricEventAdapter;
import com.amazon.minerva.client.thirdparty.api.AggregatedMetricEvent;

/** Adapts an aggregated event of the client's service. */
public class AndroidAggregatedMetricEventAdapter extends AndroidMetricEventAdapter implements AggregatedMetricEventAdapter {
    private final AggregatedMetricEvent mEvent;

    public AndroidAggregatedMetricEventAdapter(AggregatedMetricEvent event) {
        super(event);
        mEvent = event;
    }

    @Override
    public void addAggregatedDouble(String name, double value, AggregationType aggregationType) {
        mEvent.addAggregatedDouble(name, value, aggregationType == AggregationType.SIMPLE_AVG);
    }

    @Override
    public void addAggregatedLong(String name, long value, AggregationType aggregationType) {
        mEvent.addAggregatedDouble(name, value, aggregationType == AggregationType.SIMPLE_AVG);
    }
}
