// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

/** An event whose values of one name are combined by the platform. */
public class AggregatedMetricEvent extends MetricEvent {
    public AggregatedMetricEvent(String metricGroupId, String schemaId) {
        super(metricGroupId, schemaId);
    }

    public AggregatedMetricEvent(String metricGroupId, String schemaId, int level) {
        super(metricGroupId, schemaId, level);
    }

    public void addAggregatedDouble(String name, double value, AggregationType type) {
        getValues().put(name, value);
    }

    public void addAggregatedLong(String name, long value, AggregationType type) {
        getValues().put(name, value);
    }
}
