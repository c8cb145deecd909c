/*
 * Adds a record variant that takes a callback, wrapping the common callback in a
 * FireOSMetricRecordCallback before handing it to the client together with the unwrapped event.
 * The constructor builds a V2 client and also installs it as the parent's client, so record
 * without a callback, shutdown and shutdownWithUpload all go to this same client.
 */
package com.amazon.minerva.client.common.internal.fireos;

import android.content.Context;

import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.AmazonMinervaV2;
import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.common.internal.AmazonMinervaV2Adapter;

public class FireOSAmazonMinervaV2Adapter extends FireOSAmazonMinervaAdapter
        implements AmazonMinervaV2Adapter {
    public AmazonMinervaV2 mAmazonMinervaV2Delegate;

    /**
     * The implicit parent constructor is the no-argument one, which builds nothing, so the
     * setMinervaClient call is what gives the inherited methods a client.
     */
    public FireOSAmazonMinervaV2Adapter(final Context context, final String providerRegion) {
        AmazonMinervaClientBuilder amazonMinervaClientBuilder = createBuilder(context,
                providerRegion);

        mAmazonMinervaV2Delegate = amazonMinervaClientBuilder.buildV2();
        setMinervaClient(mAmazonMinervaV2Delegate);
    }

    @Override
    public void record(final MetricEvent event, final MetricRecordCallback callback) {
        FireOSMetricRecordCallback fireOSCallback = new FireOSMetricRecordCallback(callback);

        FireOSMetricEventAdapter adapter = (FireOSMetricEventAdapter)
                event.getMetricEventDelegate();
        com.amazon.minerva.client.api.MetricEvent fireOSEvent = adapter.getFireOsMetricEvent();
        mAmazonMinervaV2Delegate.record(fireOSEvent, fireOSCallback);
    }
}
