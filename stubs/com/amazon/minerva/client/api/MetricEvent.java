// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/** An event for the platform metrics service. */
public class MetricEvent {
    private final String mMetricGroupId;
    private final String mSchemaId;
    private final Map<String, Object> mValues = new LinkedHashMap<>();
    private boolean mLowPriority;

    public MetricEvent(String metricGroupId, String schemaId) {
        mMetricGroupId = metricGroupId;
        mSchemaId = schemaId;
    }

    public MetricEvent(String metricGroupId, String schemaId, int level) {
        this(metricGroupId, schemaId);
    }

    public String getMetricGroupId() {
        return mMetricGroupId;
    }

    public String getSchemaId() {
        return mSchemaId;
    }

    public Map<String, Object> getValues() {
        return mValues;
    }

    public void addString(String name, String value) {
        mValues.put(name, value);
    }

    public void addLong(String name, long value) {
        mValues.put(name, value);
    }

    public void addDouble(String name, double value) {
        mValues.put(name, value);
    }

    public void addBoolean(String name, boolean value) {
        mValues.put(name, value);
    }

    public void addTimestamp(String name, Date value) {
        mValues.put(name, value);
    }

    public void addTimestamp(String name, Date value, TimeZone timeZone) {
        mValues.put(name, value);
    }

    public void addPredefined(Predefined predefined) {
        mValues.put(predefined.name(), null);
    }

    public void setLowPriority() {
        mLowPriority = true;
    }

    public boolean isLowPrioritySet() {
        return mLowPriority;
    }
}
