/*
 * Identifies session id metrics as a MetricSource. It has no members of its own other than the
 * shared instance.
 */
package com.amazon.avod.session;

import com.amazon.avod.metrics.pmet.MetricSource;

/**
 * Holds no state, so the one shared INSTANCE is reused instead of creating new objects.
 */
public final class SessionIdMetricSource implements MetricSource {
    public static final SessionIdMetricSource INSTANCE = new SessionIdMetricSource();
}
