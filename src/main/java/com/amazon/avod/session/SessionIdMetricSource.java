package com.amazon.avod.session;

import com.amazon.avod.metrics.pmet.MetricSource;

/**
 * Holds no state, so the one shared INSTANCE is reused instead of creating new objects.
 */
public final class _$$Lambda$SessionIdMetrics$s5A8LWYYQBOwGtxNILSEicvfH9c implements MetricSource {
    public static final _$$Lambda$SessionIdMetrics$s5A8LWYYQBOwGtxNILSEicvfH9c INSTANCE = new _$$Lambda$SessionIdMetrics$s5A8LWYYQBOwGtxNILSEicvfH9c();
}
