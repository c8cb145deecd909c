// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.thirdparty.api;

import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** An event of a metric group and schema: its named values and the predefined values it asks for. */
public class MetricEvent {
    private final String mMetricGroupId;
    private final String mSchemaId;
    private final Map<String, Value> mKeyValuePairs = new LinkedHashMap<>();
    private final Set<Predefined> mPredefined = EnumSet.noneOf(Predefined.class);

    /** One recorded value. */
    public static final class Value {
        private final Object mValue;

        Value(Object value) {
            mValue = value;
        }

        public Object getValue() {
            return mValue;
        }

        public String getValueAsString() {
            return String.valueOf(mValue);
        }
    }

    public MetricEvent(String metricGroupId, String schemaId) {
        mMetricGroupId = metricGroupId;
        mSchemaId = schemaId;
    }

    public String getMetricGroupId() {
        return mMetricGroupId;
    }

    public String getSchemaId() {
        return mSchemaId;
    }

    public Map<String, Value> getKeyValuePairs() {
        return mKeyValuePairs;
    }

    public Set<Predefined> getPredefined() {
        return mPredefined;
    }

    public void addString(String field, String value) {
        mKeyValuePairs.put(field, new Value(value));
    }

    public void addLong(String field, long value) {
        mKeyValuePairs.put(field, new Value(value));
    }

    public void addDouble(String field, double value) {
        mKeyValuePairs.put(field, new Value(value));
    }

    public void addBoolean(String field, boolean value) {
        mKeyValuePairs.put(field, new Value(value));
    }

    public void addTimestamp(String field, Date value) {
        mKeyValuePairs.put(field, new Value(value.getTime()));
    }

    public void addTimestamp(String field, Date value, TimeZone timeZone) {
        mKeyValuePairs.put(field, new Value(value.getTime() + timeZone.getOffset(value.getTime())));
    }

    public void addPredefined(Predefined predefined) {
        mPredefined.add(predefined);
    }
}
