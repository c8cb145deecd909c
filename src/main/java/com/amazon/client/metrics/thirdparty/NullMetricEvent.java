/*
 * Accepts every MetricEvent call but keeps no counters, timers or strings, so its empty data point
 * list makes AbstractMetricsFactoryImpl.record return before reaching the service. Only program,
 * source and the anonymous flag are remembered.
 */
package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.MetricEventType;

import java.util.Collections;
import java.util.List;

/** Metric event used while metrics are off: keeps only its names, drops every value. */
public class NullMetricEvent implements MetricEvent {
    private final String mProgram;
    private final String mSource;
    /**
     * Starts false, unlike BasicMetricEvent, whose flag starts true.
     */
    private boolean mAnonymous;

    public NullMetricEvent(final String program, final String source, final MetricEventType eventType) {
        mProgram = program;
        mSource = source;
    }

    @Override
    public List<DataPoint> getAsDataPoints() {
        // An immutable empty list; callers cannot add to it.
        return Collections.emptyList();
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public String getProgram() {
        return mProgram;
    }

    /**
     * Every add method returns at once, so values never reach a data point.
     */
    @Override
    public void addCounter(final String name, final double value) {
    }

    @Override
    public void incrementCounter(final String name, final double value) {
    }

    @Override
    public void addTimer(final String name, final double value) {
    }

    @Override
    public void addString(final String key, final String value) {
    }

    @Override
    public void setNonAnonymousSessionId(final String sessionId) {
    }

    /**
     * Both id getters always return null, whatever was set.
     */
    @Override
    public String getNonAnonymousSessionId() {
        return null;
    }

    @Override
    public void setNonAnonymousCustomerId(final String customerId) {
    }

    @Override
    public String getNonAnonymousCustomerId() {
        return null;
    }

    /**
     * Nothing to clear, since nothing is stored.
     */
    @Override
    public void clear() {
    }

    @Override
    public void setClickstreamUserAgent(final String userAgent) {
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
