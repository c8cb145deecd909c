package com.amazon.client.metrics.thirdparty;

import java.util.List;

/**
 * Metric event used to report metrics from third-party apps/OEMs.
 *
 * Once an event is in hand, addCounter, addTimer and addString can be used to add
 * different data points.
 */
public interface MetricEvent {
    /**
     * Get metric event data in form of datapoints so that it can be used for multiple purposes.
     * If needed, clients can add their own formatter and write these datapoints to other sources.
     * @return data points of this metric event
     */
    List<DataPoint> getAsDataPoints();

    /**
     * Source name of the event, such as "ThermostatChangeCommand", "AudibleDownload" etc.
     * @return source value set by clients
     */
    String getSource();

    /**
     * Program name of metric event.
     * @return program name of this metric event
     */
    String getProgram();

    /**
     * Add counter to metric event.
     * @param name of counter as defined through metric definitions
     * @param value of counter to be reported
     */
    void addCounter(final String name, final double value);

    /**
     * Increment counter by specified value
     * @param name name of counter
     * @param value increment by this value
     */
    void incrementCounter(final String name, final double value);

    /**
     * Add timer to metric event.
     * @param name of timer as defined through metric definitions
     * @param value of timer in milliseconds
     */
    void addTimer(final String name, final double value);

    /**
     * Add info to metric event.
     * @param key Value will be logged against this key in metric log file.
     * @param value Value to be logged.
     */
    void addString(final String key, final String value);

    /**
     * Set the session ID associated with this metric event.
     * @param sessionId session ID of this metric event
     */
    void setNonAnonymousSessionId(final String sessionId);

    /**
     * @return session ID associated with this metric event
     */
    String getNonAnonymousSessionId();

    /**
     * Set the customer ID associated with this metric event.
     * @param customerId customer ID of this metric event
     */
    void setNonAnonymousCustomerId(final String customerId);

    /**
     * @return customer ID associated with this metric event
     */
    String getNonAnonymousCustomerId();

    /**
     * Clear all datapoints and reset existing metric event
     */
    void clear();

    /**
     * Set clickstream user-agent
     * @param userAgent User-agent
     */
    void setClickstreamUserAgent(final String userAgent);

    /**
     * Set flag so that metrics reported will contain only anonymous information
     * @param anonymous Set to true if only anonymous data points needs to be reported
     */
    void setAnonymous(boolean anonymous);

    /**
     * Returns the flag set through setAnonymous. When true, only anonymous data points are meant
     * to be reported, so the non-anonymous session and customer IDs are not expected in the
     * output.
     */
    boolean getAnonymous();
}
