// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal;

import com.amazon.minerva.client.common.api.Predefined;

import java.util.Date;
import java.util.TimeZone;

/** A metric event of the client a {@link com.amazon.minerva.client.common.api.MetricEvent} wraps. */
public interface MetricEventAdapter {
    String getMetricGroupId();

    String getSchemaId();

    void addString(String field, String value);

    void addLong(String field, long value);

    void addDouble(String field, double value);

    void addBoolean(String field, boolean value);

    void setLowPriority();

    boolean isLowPrioritySet();

    void addTimestamp(String field, Date value);

    void addTimestamp(String field, Date value, TimeZone timeZone);

    void addPredefined(Predefined field);
}
