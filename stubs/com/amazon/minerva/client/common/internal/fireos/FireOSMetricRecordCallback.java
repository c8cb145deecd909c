// Stand-in for the Fire OS side of the metrics client library (com.amazon.minerva.client), which the tree lacks.
package com.amazon.minerva.client.common.internal.fireos;

import com.amazon.minerva.client.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.api.callback.MetricRecordStatus;

/**
 * Passes the platform client's record errors on to the app's callback, with the event wrapped in a
 * {@link FireOSMetricEventAdapter}. The platform reports statuses as numbers: 1 throttled, 2 invalid
 * event, 3 sampled.
 */
public class FireOSMetricRecordCallback implements MetricRecordCallback {
    private final com.amazon.minerva.client.common.api.callback.MetricRecordCallback mCallbackDelegate;

    public FireOSMetricRecordCallback(
            final com.amazon.minerva.client.common.api.callback.MetricRecordCallback callback) {
        mCallbackDelegate = callback;
    }

    @Override
    public void onError(final int status, final com.amazon.minerva.client.api.MetricEvent event) {
        final MetricRecordStatus recordStatus;
        switch (status) {
            case 1:
                recordStatus = MetricRecordStatus.THROTTLED;
                break;
            case 2:
                recordStatus = MetricRecordStatus.INVALID_METRIC_EVENT;
                break;
            case 3:
                recordStatus = MetricRecordStatus.SAMPLED;
                break;
            default:
                recordStatus = MetricRecordStatus.RESPONSE_NOT_SUPPPORTED;
        }
        mCallbackDelegate.onError(recordStatus, new MetricEvent(new FireOSMetricEventAdapter(event)));
    }
}
