package com.amazon.client.metrics.thirdparty.internal;

import com.amazon.client.metrics.thirdparty.ClickStreamMetricsEvent;
import com.amazon.client.metrics.thirdparty.DataPoint;
import com.amazon.client.metrics.thirdparty.DataPointType;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.thirdparty.clickstream.ClickStreamInfo;
import com.amazon.client.metrics.thirdparty.clickstream.ECommerceInfo;
import com.amazon.client.metrics.thirdparty.clickstream.ImpressionTrackingData;
import com.amazon.client.metrics.thirdparty.clickstream.UsageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * A basic implementation of ClickStreamMetricsEvent
 */
public class BasicClickStreamMetricEvent extends BasicMetricEvent implements MetricEvent, ClickStreamMetricsEvent {
    public final Map<String, ClickStreamInfo> mInfoStructures = new HashMap<String, ClickStreamInfo>();
    public final String mRequestId;

    /**
     * @see BasicMetricEvent#BasicMetricEvent(String, String,
     * MetricEventType, boolean)
     *
     * @param nameSpace {@link BasicMetricEvent#getNamespace()} for more information.
     * @param name {@link BasicMetricEvent#getName()} for more information.
     * @param appType {@link BasicMetricEvent#getAppType()} for more information.
     * @param containsPII {@link BasicMetricEvent#containsPII()} for more information.
     */
    public BasicClickStreamMetricEvent(final String nameSpace,
                                       final String name,
                                       final MetricEventType appType,
                                       final boolean containsPII) {
        super(nameSpace, name, appType, containsPII);
        // The request id is a random 20-character slice of a dashless UUID.
        final String uuid = UUID.randomUUID().toString().replace("-", "");
        final Random random = new Random();
        random.setSeed(new Date().getTime());
        // A dashless UUID has 32 hex characters, so nextInt(12) picks a start of 0 to 11 and the
        // 20-character slice always ends within the string.
        final int startPoint = random.nextInt(uuid.length() - 20);
        // Locale.US keeps the uppercasing independent of the device's default locale.
        mRequestId = uuid.subSequence(startPoint, startPoint + 20).toString().toUpperCase(Locale.US);
    }

    /**
     * Used to add clickstream metadata to the data structure.
     */
    public void addClickStreamInfo(final ClickStreamInfo info) {
        // Entries are keyed by the runtime class name, so a second info of the same class replaces
        // the first. A null info fails here on getClass().
        mInfoStructures.put(info.getClass().getName(), info);
    }

    /**
     * @see com.amazon.client.metrics.thirdparty.internal.BasicMetricEvent#getAsDataPoints()
     */
    @Override
    public List getAsDataPoints() {
        // Click stream points are appended to the list returned by the superclass, so that list
        // must be modifiable.
        final List<DataPoint> dpList = super.getAsDataPoints();

        // HashMap order is unspecified, so the order of info points can vary between calls;
        // RequestId is always added last.
        for (ClickStreamInfo info : mInfoStructures.values()) {
            // mInfoStructures is public, so null values can reach the map without going through
            // addClickStreamInfo.
            if (info == null) {
                continue;
            }
            for (DataPoint point : info.getDataPoints()) {
                dpList.add(point);
            }
        }
        // mRequestId is fixed at construction, so every call emits the same RequestId for this
        // event.
        final DataPoint requestId = new DataPoint("RequestId",
                mRequestId,
                1,
                DataPointType.DV);
        dpList.add(requestId);
        return dpList;
    }

    /**
     * Used to remove clickstream info from the metric event.
     */
    public void removeClickStreamInfo(final Class clazz) {
        // Only an entry whose runtime class name equals this class's name is removed; an instance
        // of a subclass stays.
        mInfoStructures.remove(clazz.getName());
    }

    /*
     * Passes in {@link ECommerceInfo} to the ClickStreamMetricsEvent.
     */
    @Override
    public void setECommerceInfo(ECommerceInfo eCommerceInfo) {
        // Passing null clears any previously set info of this type.
        if (eCommerceInfo == null) {
            removeClickStreamInfo(ECommerceInfo.class);
        } else {
            addClickStreamInfo(eCommerceInfo);
        }
    }

    /*
     * Passes in {@link ImpressionTrackingData} to the ClickStreamMetricsEvent.
     */
    @Override
    public void setImpressionTrackingData(ImpressionTrackingData clickTracking) {
        if (clickTracking == null) {
            removeClickStreamInfo(ImpressionTrackingData.class);
        } else {
            addClickStreamInfo(clickTracking);
        }
    }

    /*
     * Passes in {@link UsageInfo} to the ClickStreamMetricsEvent.
     */
    @Override
    public void setUsageInfo(UsageInfo usageInfo) {
        if (usageInfo == null) {
            removeClickStreamInfo(UsageInfo.class);
        } else {
            addClickStreamInfo(usageInfo);
        }
    }
}
