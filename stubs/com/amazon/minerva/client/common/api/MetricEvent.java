// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

import com.amazon.minerva.client.common.internal.MetricEventAdapter;
import com.amazon.minerva.client.common.internal.android.AndroidMetricEventAdapter;

import java.util.Date;
import java.util.TimeZone;

/** An event of a metric group and schema, held by the event of the client underneath. */
public class MetricEvent {
    private final MetricEventAdapter mMetricEventDelegate;

    public MetricEvent(String metricGroupId, String schemaId) {
        this(new AndroidMetricEventAdapter(metricGroupId, schemaId));
    }

    public MetricEvent(MetricEventAdapter delegate) {
        mMetricEventDelegate = delegate;
    }

    public MetricEventAdapter getMetricEventDelegate() {
        return mMetricEventDelegate;
    }

    public String getMetricGroupId() {
        return mMetricEventDelegate.getMetricGroupId();
    }

    public String getSchemaId() {
        return mMetricEventDelegate.getSchemaId();
    }

    public void addString(String field, String value) {
        mMetricEventDelegate.addString(field, value);
    }

    public void addLong(String field, long value) {
        mMetricEventDelegate.addLong(field, value);
    }

    public void addDouble(String field, double value) {
        mMetricEventDelegate.addDouble(field, value);
    }

    public void addBoolean(String field, boolean value) {
        mMetricEventDelegate.addBoolean(field, value);
    }

    public void addTimestamp(String field, Date value) {
        mMetricEventDelegate.addTimestamp(field, value);
    }

    public void addTimestamp(String field, Date value, TimeZone timeZone) {
        mMetricEventDelegate.addTimestamp(field, value, timeZone);
    }

    public void addPredefined(Predefined field) {
        mMetricEventDelegate.addPredefined(field);
    }

    public void setLowPriority() {
        mMetricEventDelegate.setLowPriority();
    }
}
