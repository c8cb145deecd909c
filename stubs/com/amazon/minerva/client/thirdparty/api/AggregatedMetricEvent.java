// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.thirdparty.api;

/** An event whose values of one name are summed or averaged. */
public class AggregatedMetricEvent extends MetricEvent {
    private final java.util.Map<String, Integer> mSamples = new java.util.HashMap<>();

    public AggregatedMetricEvent(String metricGroupId, String schemaId) {
        super(metricGroupId, schemaId);
    }

    /** Adds {@code value} to the sum of {@code name}, or to its running average. */
    public synchronized void addAggregatedDouble(String name, double value, boolean average) {
        final Value previous = getKeyValuePairs().get(name);
        final int samples = mSamples.merge(name, 1, Integer::sum);
        final double old = previous != null ? ((Number) previous.getValue()).doubleValue() : 0;
        getKeyValuePairs().put(name, new Value(average ? old + (value - old) / samples : old + value));
    }
}
