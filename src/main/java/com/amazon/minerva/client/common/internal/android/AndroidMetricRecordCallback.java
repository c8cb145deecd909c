/*
 * Bridges thirdparty record-error callbacks to a common-API callback. onError maps the thirdparty
 * status onto the common status enum and rewraps the failed event in the matching common event
 * type through the Android adapters. It then hands both to the delegate.
 */
package com.amazon.minerva.client.common.internal.android;

import com.amazon.minerva.client.thirdparty.api.AggregatedMetricEvent;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;
import com.amazon.minerva.client.thirdparty.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.thirdparty.api.callback.MetricRecordStatus;

public class AndroidMetricRecordCallback implements MetricRecordCallback {

    /**
     * The common callback that receives every translated error. It is not null-checked, so a null
     * here fails only when onError runs.
     */
    private com.amazon.minerva.client.common.api.callback.MetricRecordCallback mCallbackDelegate;

    public AndroidMetricRecordCallback(com.amazon.minerva.client.common.api.callback.MetricRecordCallback callback) {
        mCallbackDelegate = callback;
    }

    @Override
    public void onError(MetricRecordStatus status, MetricEvent event) {
        com.amazon.minerva.client.common.api.callback.MetricRecordStatus metricRecordStatus = null;
        switch (status) {
            case THROTTLED:
                metricRecordStatus = com.amazon.minerva.client.common.api.callback.MetricRecordStatus.THROTTLED;
                break;
            case INVALID_METRIC_EVENT:
                metricRecordStatus = com.amazon.minerva.client.common.api.callback.MetricRecordStatus.INVALID_METRIC_EVENT;
                break;
            case SAMPLED:
                metricRecordStatus = com.amazon.minerva.client.common.api.callback.MetricRecordStatus.SAMPLED;
                break;
            // Any thirdparty status without its own case above is reported as
            // RESPONSE_NOT_SUPPPORTED instead of failing.
            default:
                metricRecordStatus = com.amazon.minerva.client.common.api.callback.MetricRecordStatus.RESPONSE_NOT_SUPPPORTED;
        }

        com.amazon.minerva.client.common.api.MetricEvent metricEvent = null;
        // An aggregated event takes this branch and reaches the delegate as the common aggregated
        // type. A null event fails instanceof and is wrapped as a plain event.
        if (event instanceof AggregatedMetricEvent) {
            AndroidAggregatedMetricEventAdapter adapter = new AndroidAggregatedMetricEventAdapter((AggregatedMetricEvent) event);
            metricEvent = new com.amazon.minerva.client.common.api.AggregatedMetricEvent(adapter);
        } else {
            AndroidMetricEventAdapter adapter = new AndroidMetricEventAdapter(event);
            metricEvent = new com.amazon.minerva.client.common.api.MetricEvent(adapter);
        }

        mCallbackDelegate.onError(metricRecordStatus, metricEvent);
    }
}
