package com.amazon.client.metrics;

import com.amazon.client.metrics.thirdparty.MetricEvent;

/**
 * Events come from either create overload and are handed back to record with a Priority and a
 * Channel. The overloads differ only in the shouldAutoFill flag. Priority is a delivery hint, not
 * a guarantee. The create javadoc states that the returned events are safe to pass between threads
 * before recording.
 */
public interface MetricsFactory {

    /**
     * Creates {@link MetricEvent} that are safe to pass between threads.
     *
     * @param namespace
     *            the dimension name of the event.
     * @param eventName
     *            the specific event name.
     * @param eventType
     *            the type of event: {@link MetricEventType#AVERAGING} or
     *            {@link MetricEventType#AGGREGATING}.
     * @return a {@link MetricEvent}. To record the metric, call
     *         {@link #record(MetricEvent, Priority, Channel)}.
     */
    MetricEvent createConcurrentMetricEvent(String namespace, String eventName, MetricEventType eventType);

    /**
     * Creates {@link MetricEvent} that are safe to pass between threads.
     *
     * @param namespace
     *            the dimension name of the event.
     * @param eventName
     *            the specific event name.
     * @param eventType
     *            the type of event: {@link MetricEventType#AVERAGING} or
     *            {@link MetricEventType#AGGREGATING}.
     * @param shouldAutoFill
     *            whether the metric event should be filled automatically with
     *            collected data.
     * @return a {@link MetricEvent}. To record the metric, call
     *         {@link #record(MetricEvent, Priority, Channel)}.
     */
    MetricEvent createConcurrentMetricEvent(String namespace, String eventName, MetricEventType eventType,
            boolean shouldAutoFill);

    /**
     * Records a metric event.
     *
     * @param metric a thread safe metric event
     * @param priority
     *            A hint of how important it is to deliver this metric.
     * @param channel {@link Channel}
     */
    void record(MetricEvent metric, Priority priority, Channel channel);
}
