// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal.android;

import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.common.internal.AmazonMinervaV2Adapter;
import com.amazon.minerva.client.thirdparty.api.AmazonMinervaServiceInitializer;

/** Records events through the client's service. */
public class AndroidAmazonMinervaV2Adapter implements AmazonMinervaV2Adapter {
    @Override
    public void record(MetricEvent event, MetricRecordCallback callback) {
        AmazonMinervaServiceInitializer.getInstance().record(
                ((AndroidMetricEventAdapter) event.getMetricEventDelegate()).getAndroidMetricEvent(),
                callback == null ? null : new AndroidMetricRecordCallback(callback));
    }

    @Override
    public void record(MetricEvent event) {
        record(event, null);
    }

    @Override
    public void shutdown() {
        flush();
    }

    @Override
    public void shutdownWithUpload() {
        flush();
    }

    @Override
    public void flush() {
        AmazonMinervaServiceInitializer.getInstance().flush();
    }
}
