/*
 * Filters metric events and hands their data points to whichever IMetricsService a subclass
 * returns from getService(). Events are dropped when null, when recording is off, or when they
 * hold no data points, so the service is never called with an empty list.
 */
package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.Priority;

import java.util.List;

/**
 * Records metric events through the metrics service of the platform, while
 * {@link #shouldRecordMetrics()} allows.
 */
public abstract class AbstractMetricsFactoryImpl extends BaseMetricsFactoryImpl {
    protected static BaseMetricsFactoryImpl sMetricsFactory;
    protected static IMetricsService sMetricsService;

    public abstract IMetricsService getService();

    @Override
    public void record(final MetricEvent event, final Priority priority, final Channel channel) {
        if (event == null || !shouldRecordMetrics()) {
            return;
        }
        final List<DataPoint> points = event.getAsDataPoints();
        if (points.isEmpty()) {
            return;
        }
        // The timestamp is taken at record time, not when the event was built.
        getService().record(priority, channel, event.getProgram(), event.getSource(), System.currentTimeMillis(),
                DataPointEnvelope.convertToEnvelopes(points));
    }
}
