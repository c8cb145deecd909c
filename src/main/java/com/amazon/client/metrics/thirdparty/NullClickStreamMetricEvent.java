package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.thirdparty.clickstream.ECommerceInfo;
import com.amazon.client.metrics.thirdparty.clickstream.ImpressionTrackingData;
import com.amazon.client.metrics.thirdparty.clickstream.UsageInfo;

/**
 * A click-stream event whose usage, e-commerce and impression setters ignore their arguments. All
 * other behavior is inherited from NullMetricEvent.
 */
public class NullClickStreamMetricEvent extends NullMetricEvent implements ClickStreamMetricsEvent {

    public NullClickStreamMetricEvent(final String program, final String source, MetricEventType eventType) {
        super(program, source, eventType);
    }

    @Override
    public void setUsageInfo(UsageInfo usageInfo) {
        // Do nothing, its a null Event
    }

    @Override
    public void setECommerceInfo(ECommerceInfo eCommerceInfo) {
        // Do nothing, its a null Event

    }

    @Override
    public void setImpressionTrackingData(ImpressionTrackingData impressionTrackingData) {
        // Do nothing, its a null Event
    }
}
