// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.api;

import android.content.Context;

import com.amazon.minerva.client.common.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.internal.android.AndroidAmazonMinervaV2Adapter;
import com.amazon.minerva.client.common.internal.android.AndroidMinervaServiceInitializerAdapter;
import com.amazon.minerva.client.common.transport.OAuthProvider;

/** Builds a client: sets up the service (once per process) with the settings given. */
public final class AmazonMinervaClientBuilder {
    private final Context mContext;
    private String mRegion;
    private String mDeviceType;
    private OAuthProvider mOAuthProvider;
    private ChildProfileVerifier mChildProfileVerifier;
    private UserControlVerifier mUserControlVerifier;

    private AmazonMinervaClientBuilder(Context context) {
        mContext = context;
    }

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder(context);
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        mRegion = region;
        return this;
    }

    public AmazonMinervaClientBuilder withDeviceType(String deviceType) {
        mDeviceType = deviceType;
        return this;
    }

    public AmazonMinervaClientBuilder withOAuthProvider(OAuthProvider provider) {
        mOAuthProvider = provider;
        return this;
    }

    public AmazonMinervaClientBuilder withChildProfileVerifier(ChildProfileVerifier verifier) {
        mChildProfileVerifier = verifier;
        return this;
    }

    public AmazonMinervaClientBuilder withUserControlVerifier(UserControlVerifier verifier) {
        mUserControlVerifier = verifier;
        return this;
    }

    public AmazonMinerva build() {
        return buildV2();
    }

    public AmazonMinervaV2 buildV2() {
        AndroidMinervaServiceInitializerAdapter.getInstance().initialize(mContext, mDeviceType, mOAuthProvider,
                mChildProfileVerifier, mUserControlVerifier, null, null, null, mRegion);
        final AndroidAmazonMinervaV2Adapter adapter = new AndroidAmazonMinervaV2Adapter();
        return new AmazonMinervaV2() {
            @Override
            public void record(MetricEvent event, MetricRecordCallback callback) {
                adapter.record(event, callback);
            }

            @Override
            public void record(MetricEvent event) {
                adapter.record(event);
            }

            @Override
            public void flush() {
                adapter.flush();
            }

            @Override
            public void shutdown() {
                adapter.shutdown();
            }
        };
    }
}
