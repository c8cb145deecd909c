/*
 * Contract for metrics factories: subclasses decide whether metrics are recorded and how an event
 * is recorded with a priority and channel.
 */
package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.Priority;

public abstract class BaseMetricsFactoryImpl {
    public abstract boolean shouldRecordMetrics();
    public abstract void record (final MetricEvent event,
                                 final Priority priority,
                                 final Channel channel);
}
