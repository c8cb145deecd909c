/*
 * Keeps data points in a LinkedHashMap keyed by name, so each name has one point and output
 * follows first insertion. Counters and timers merge into an existing point of the same type
 * through add, while strings and type clashes replace it. Access to the points is synchronized on
 * the event; the id and anonymous fields are plain fields.
 */
package com.amazon.client.metrics.thirdparty.internal;

import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.thirdparty.DataPoint;
import com.amazon.client.metrics.thirdparty.DataPointType;
import com.amazon.client.metrics.thirdparty.MetricEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metric event of a program and source: counters and timers (summed per name, averaged when the
 * event type is {@link MetricEventType#AVERAGING}) and string values.
 */
public class BasicMetricEvent implements MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final MetricEventType mType;
    private final boolean mContainsPII;
    private final Map<String, DataPoint> mDataPoints = new LinkedHashMap<>();
    private String mSessionId;
    private String mCustomerId;
    /**
     * Starts true until setAnonymous changes it.
     */
    private boolean mAnonymous = true;

    public BasicMetricEvent(final String program, final String source, final MetricEventType type,
            final boolean containsPII) {
        mProgram = program;
        mSource = source;
        mType = type;
        mContainsPII = containsPII;
    }

    /**
     * A new name, or one whose point has another type, starts over with one sample; e.g. addString
     * then addCounter on the same name keeps only the counter.
     */
    private synchronized void add(final String name, final double value, final DataPointType type) {
        final DataPoint point = mDataPoints.get(name);
        if (point == null || point.mType != type) {
            mDataPoints.put(name, new DataPoint(name, String.valueOf(value), 1, type));
            return;
        }
        // Without averaging the values are summed: 3 then 2 gives 5.0 with two samples. Averaging
        // rebuilds the total from mean times samples: a mean of 4.0 over two samples plus 7 gives
        // 15, stored as 5.0 over three.
        final double sum = Double.parseDouble(point.mValue) * (mType == MetricEventType.AVERAGING ? point.getSamples() : 1)
                + value;
        point.setSamples(point.getSamples() + 1);
        // Changes the point in place, so a point in a list already returned by getAsDataPoints
        // changes too.
        point.mValue = String.valueOf(mType == MetricEventType.AVERAGING ? sum / point.getSamples() : sum);
    }

    @Override
    public synchronized List<DataPoint> getAsDataPoints() {
        // The list is a copy, but its DataPoint objects are the live ones.
        return new ArrayList<>(mDataPoints.values());
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public String getProgram() {
        return mProgram;
    }

    public boolean containsPII() {
        return mContainsPII;
    }

    @Override
    public void addCounter(final String name, final double value) {
        add(name, value, DataPointType.CT);
    }

    @Override
    public void incrementCounter(final String name, final double value) {
        // Behaves exactly like addCounter.
        add(name, value, DataPointType.CT);
    }

    @Override
    public void addTimer(final String name, final double value) {
        add(name, value, DataPointType.TI);
    }

    @Override
    public synchronized void addString(final String key, final String value) {
        // Replaces any point of that name, whatever its type, without changing its position in the
        // map.
        mDataPoints.put(key, new DataPoint(key, value, 1, DataPointType.DV));
    }

    @Override
    public void setNonAnonymousSessionId(final String sessionId) {
        mSessionId = sessionId;
    }

    @Override
    public String getNonAnonymousSessionId() {
        return mSessionId;
    }

    @Override
    public void setNonAnonymousCustomerId(final String customerId) {
        mCustomerId = customerId;
    }

    @Override
    public String getNonAnonymousCustomerId() {
        return mCustomerId;
    }

    @Override
    public synchronized void clear() {
        mDataPoints.clear();
    }

    @Override
    public void setClickstreamUserAgent(final String userAgent) {
        // Stored as an ordinary string point named UserAgent, which a later counter or string of
        // that name would replace.
        addString("UserAgent", userAgent);
    }

    @Override
    public void setAnonymous(final boolean anonymous) {
        mAnonymous = anonymous;
    }

    @Override
    public boolean getAnonymous() {
        return mAnonymous;
    }
}
