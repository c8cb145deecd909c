/*
 * Wraps a client-library aggregated metric event behind the common aggregated-event interface,
 * mapping the common AggregationType onto the client library's enum constant of the same name.
 * Each constructor and the setter store the same event in this class's field and, through the
 * parent's setter, in the parent's field. As a result, the inherited add and getter methods and
 * the aggregated add methods here all write to one event.
 */
package com.amazon.minerva.client.common.internal.fireos;

import com.amazon.minerva.client.api.AggregatedMetricEvent;
import com.amazon.minerva.client.common.api.AggregationType;
import com.amazon.minerva.client.common.internal.AggregatedMetricEventAdapter;

public class FireOSAggregatedMetricEventAdapter extends FireOSMetricEventAdapter implements AggregatedMetricEventAdapter {

    private AggregatedMetricEvent mFireOSAggregatedMetricEvent;

    /**
     * The implicit parent constructor is the no-argument one, which leaves the parent's event
     * unset, so the super call is what lets inherited methods such as addString act on this event.
     */
    public FireOSAggregatedMetricEventAdapter(String metricGroupId, String schemaId, int level) {
        mFireOSAggregatedMetricEvent = new AggregatedMetricEvent(metricGroupId, schemaId, level);
        super.setFireOsMetricEvent(mFireOSAggregatedMetricEvent);
    }

    public FireOSAggregatedMetricEventAdapter(String metricGroupId, String schemaId) {
        mFireOSAggregatedMetricEvent = new AggregatedMetricEvent(metricGroupId, schemaId);
        super.setFireOsMetricEvent(mFireOSAggregatedMetricEvent);
    }

    public FireOSAggregatedMetricEventAdapter(AggregatedMetricEvent aggregatedMetricEvent) {
        mFireOSAggregatedMetricEvent = aggregatedMetricEvent;
        super.setFireOsMetricEvent(mFireOSAggregatedMetricEvent);
    }

    /**
     * Only SIMPLE_AVG and SIMPLE_SUM are forwarded, each to the client constant with the same
     * name; any other constant throws IllegalArgumentException, and a null type throws
     * NullPointerException from the switch.
     */
    @Override
    public void addAggregatedDouble(String name, double value, AggregationType aggregationType) {
        switch (aggregationType) {
            case SIMPLE_AVG:
                mFireOSAggregatedMetricEvent.addAggregatedDouble(name,
                        value, com.amazon.minerva.client.api.AggregationType.SIMPLE_AVG);
                break;
            case SIMPLE_SUM:
                mFireOSAggregatedMetricEvent.addAggregatedDouble(name,
                        value, com.amazon.minerva.client.api.AggregationType.SIMPLE_SUM);
                break;
            default:
                throw new IllegalArgumentException("Unsupported aggregation function found");
        }
    }

    /**
     * Same mapping and failure cases as addAggregatedDouble, for long values.
     */
    @Override
    public void addAggregatedLong(String name, long value, AggregationType aggregationType) {
        switch (aggregationType) {
            case SIMPLE_AVG:
                mFireOSAggregatedMetricEvent.addAggregatedLong(name,
                        value, com.amazon.minerva.client.api.AggregationType.SIMPLE_AVG);
                break;
            case SIMPLE_SUM:
                mFireOSAggregatedMetricEvent.addAggregatedLong(name,
                        value, com.amazon.minerva.client.api.AggregationType.SIMPLE_SUM);
                break;
            default:
                throw new IllegalArgumentException("Unsupported aggregation function found");
        }
    }

    /**
     * Replaces both references together so the aggregated and inherited methods keep writing to
     * the same event.
     */
    public void setFireOSAggregatedMetricEvent(AggregatedMetricEvent aggregatedMetricEvent) {
        mFireOSAggregatedMetricEvent = aggregatedMetricEvent;
        super.setFireOsMetricEvent(aggregatedMetricEvent);
    }
}
