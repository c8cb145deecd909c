/*
 * Emits pageAction, then each order data entry under its own key, then the two flags, skipping
 * nulls.
 */
package com.amazon.client.metrics.thirdparty.clickstream;

import com.amazon.client.metrics.thirdparty.DataPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The order a clickstream hit belongs to. */
public class ECommerceInfo extends ClickStreamInfo {
    public final String mPageAction;
    /**
     * Must not be null, since getDataPoints iterates it without a check. An order key such as
     * pageAction yields a second point of that name, because points are a list.
     */
    public final Map<String, String> mOrderData;
    public Boolean mIsPrimeEligibleItem;
    public Boolean mIsGlanceView;

    public ECommerceInfo(final String pageAction, final Map<String, String> orderData) {
        mPageAction = pageAction;
        mOrderData = orderData;
    }

    @Override
    public List<DataPoint> getDataPoints() {
        final List<DataPoint> points = new ArrayList<>();
        add(points, "pageAction", mPageAction);
        for (Map.Entry<String, String> entry : mOrderData.entrySet()) {
            add(points, entry.getKey(), entry.getValue());
        }
        add(points, "isPrimeEligibleItem", mIsPrimeEligibleItem);
        add(points, "isGlanceView", mIsGlanceView);
        return points;
    }
}
