// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.thirdparty.api;

import android.content.Context;
import android.util.Log;

import com.amazon.minerva.client.common.internal.compliance.ChildProfileVerifierAdapter;
import com.amazon.minerva.client.common.internal.compliance.NonAnonymousCustomerIdProviderAdapter;
import com.amazon.minerva.client.common.internal.compliance.UserControlVerifierAdapter;
import com.amazon.minerva.client.common.internal.transport.OAuthProviderAdapter;
import com.amazon.minerva.client.thirdparty.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.thirdparty.api.callback.MetricRecordStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The client's service: keeps recorded events and sends them in batches of {@link #BATCH_SIZE}
 * (or on flush) as JSON to the endpoint, with the app's access token. Events without a metric group
 * or schema are refused; nothing is kept while usage collection is off or for a child profile. A
 * batch that fails to send is kept for the next flush.
 */
public final class AmazonMinervaServiceInitializer {
    public static final int BATCH_SIZE = 50;
    private static final String TAG = "MinervaService";
    private static final AmazonMinervaServiceInitializer INSTANCE = new AmazonMinervaServiceInitializer();
    private final List<JSONObject> mPending = new ArrayList<>();
    private boolean mInitialized;
    private String mDeviceType;
    private String mMarketplaceId;
    private OAuthProviderAdapter mOAuthProvider;
    private ChildProfileVerifierAdapter mChildProfileVerifier;
    private UserControlVerifierAdapter mUserControlVerifier;
    private URL mEndpoint;

    public static AmazonMinervaServiceInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return mInitialized;
    }

    public synchronized void initialize(Context context, String deviceType, OAuthProviderAdapter oAuthProvider,
            ChildProfileVerifierAdapter childProfileVerifier, UserControlVerifierAdapter userControlVerifier,
            String marketplaceId, NonAnonymousCustomerIdProviderAdapter customerIdProvider, String serviceFullName,
            String serviceRegion) {
        mDeviceType = deviceType;
        mMarketplaceId = marketplaceId;
        mOAuthProvider = oAuthProvider;
        mChildProfileVerifier = childProfileVerifier;
        mUserControlVerifier = userControlVerifier;
        if (mEndpoint == null) {
            try {
                mEndpoint = new URL("https", "minerva-" + (serviceRegion == null ? "us-east-1" : serviceRegion)
                        + ".example", 443, "/metricEvents");
            } catch (final java.net.MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        mInitialized = true;
    }

    /** Where batches go. */
    public synchronized void setEndpoint(URL endpoint) {
        mEndpoint = endpoint;
    }

    public void record(MetricEvent event, MetricRecordCallback callback) {
        if (event.getMetricGroupId() == null || event.getMetricGroupId().isEmpty()
                || event.getSchemaId() == null || event.getSchemaId().isEmpty()) {
            if (callback != null) {
                callback.onError(MetricRecordStatus.INVALID_METRIC_EVENT, event);
            }
            return;
        }
        final boolean full;
        synchronized (this) {
            if (!mInitialized || mChildProfileVerifier.isChildProfile() || !mUserControlVerifier.isUsageCollectionEnabled()) {
                return;
            }
            final JSONObject record = new JSONObject();
            try {
                for (Map.Entry<String, MetricEvent.Value> value : event.getKeyValuePairs().entrySet()) {
                    record.put(value.getKey(), value.getValue().getValue());
                }
                record.put("metricGroupId", event.getMetricGroupId()).put("schemaId", event.getSchemaId())
                        .put("timestamp", System.currentTimeMillis());
                for (Predefined predefined : event.getPredefined()) {
                    if (predefined == Predefined.DEVICE_TYPE) {
                        record.put("deviceType", mDeviceType);
                    } else if (predefined == Predefined.MARKETPLACE_ID) {
                        record.put("marketplaceId", mMarketplaceId);
                    } else if (predefined == Predefined.MODEL) {
                        record.put("model", android.os.Build.MODEL);
                    }
                }
            } catch (final org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
            mPending.add(record);
            full = mPending.size() >= BATCH_SIZE;
        }
        if (full) {
            flush();
        }
    }

    /** Sends the kept events. */
    public void flush() {
        final List<JSONObject> batch;
        final URL endpoint;
        final String token;
        synchronized (this) {
            if (mPending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(mPending);
            mPending.clear();
            endpoint = mEndpoint;
            token = mOAuthProvider.getAccessToken();
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject().put("events", new JSONArray(batch)).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() / 100 != 2) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                }
            } finally {
                connection.disconnect();
            }
        } catch (final Exception e) {
            Log.w(TAG, "Sending " + batch.size() + " events failed, keeping them", e);
            synchronized (this) {
                mPending.addAll(0, batch);
            }
        }
    }
}
