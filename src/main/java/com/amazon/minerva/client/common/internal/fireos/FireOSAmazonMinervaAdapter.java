/*
 * Sends events built through the common metric API to a client-library AmazonMinerva client,
 * unwrapping each event's delegate to reach the client-library event underneath. The client comes
 * either from the standard builder in the context constructor or from setMinervaClient, and it
 * must be set before record or either shutdown method is called.
 */
package com.amazon.minerva.client.common.internal.fireos;

import android.content.Context;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.internal.AmazonMinervaAdapter;

public class FireOSAmazonMinervaAdapter implements AmazonMinervaAdapter {

    private AmazonMinerva mMinervaClient;

    /**
     * Leaves the client null, so setMinervaClient has to supply one before any other method is
     * used.
     */
    public FireOSAmazonMinervaAdapter() {
    }

    public FireOSAmazonMinervaAdapter(final Context context, final String region) {
        AmazonMinervaClientBuilder amazonMinervaClientBuilder = createBuilder(context, region);

        mMinervaClient = amazonMinervaClientBuilder.build();
    }

    public AmazonMinervaClientBuilder createBuilder(final Context context, final String region) {
        return AmazonMinervaClientBuilder.standard(context).withRegion(region);
    }

    /**
     * The cast assumes the event's delegate is a FireOSMetricEventAdapter; a delegate of any other
     * type throws ClassCastException here.
     */
    @Override
    public void record(final MetricEvent event) {
        FireOSMetricEventAdapter adapter = (FireOSMetricEventAdapter)
                event.getMetricEventDelegate();
        com.amazon.minerva.client.api.MetricEvent fireOSEvent = adapter.getFireOsMetricEvent();
        mMinervaClient.record(fireOSEvent);
    }

    @Override
    public void shutdown() {
        mMinervaClient.shutdown();
    }

    @Override
    public void shutdownWithUpload() {
        mMinervaClient.shutdown();
    }

    public void setMinervaClient(AmazonMinerva mMinervaClient) {
        this.mMinervaClient = mMinervaClient;
    }

    @Override
    public void flush() {
    }
}
