/*
 * Adds one setter to MetricEvent for each clickstream structure. Each argument type is a
 * ClickStreamInfo subclass, whose getDataPoints turns its set fields into CK data points.
 */
package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.thirdparty.clickstream.ECommerceInfo;
import com.amazon.client.metrics.thirdparty.clickstream.ImpressionTrackingData;
import com.amazon.client.metrics.thirdparty.clickstream.UsageInfo;

/** A metric event that also carries clickstream structures; null removes one. */
public interface ClickStreamMetricsEvent extends MetricEvent {
    void setUsageInfo(UsageInfo usageInfo);

    void setECommerceInfo(ECommerceInfo eCommerceInfo);

    void setImpressionTrackingData(ImpressionTrackingData impressionTrackingData);
}
