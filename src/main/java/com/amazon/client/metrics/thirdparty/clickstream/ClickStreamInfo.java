/*
 * Subclasses build a fresh list on each getDataPoints call, using add to skip unset fields.
 */
package com.amazon.client.metrics.thirdparty.clickstream;

import com.amazon.client.metrics.thirdparty.DataPoint;
import com.amazon.client.metrics.thirdparty.DataPointType;

import java.util.List;

/** A clickstream structure that adds its fields to an event as data points. */
public abstract class ClickStreamInfo {
    public abstract List<DataPoint> getDataPoints();

    /** Adds a clickstream field when it has a value. */
    static void add(final List<DataPoint> points, final String name, final Object value) {
        // Values become strings through String.valueOf, e.g. Boolean.TRUE becomes true and 12L
        // becomes 12; each point has one sample and type CK.
        if (value != null) {
            points.add(new DataPoint(name, String.valueOf(value), 1, DataPointType.CK));
        }
    }
}
