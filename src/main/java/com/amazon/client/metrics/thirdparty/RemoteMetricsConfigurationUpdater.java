/*
 * Receives the results of a remote configuration sync. When the configuration has changed, it
 * takes the denylisted event array from the configuration's JSON form and passes it to the shared
 * MetricsDenylist. Unchanged, failed and throttled syncs are only logged. The denylist must be
 * supplied at construction; the context is checked for null but not kept.
 */
package com.amazon.client.metrics.thirdparty;

import android.content.Context;

import com.amazon.dp.logger.DPLogger;
import com.amazon.dp.logger.DPLoggerBase;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteMetricsConfigurationUpdater implements ConfigurationSyncCallback {

    public static final DPLogger log = new DPLogger(RemoteMetricsConfigurationUpdater.class);
    public final MetricsDenylist mMetricsDenylist;

    public RemoteMetricsConfigurationUpdater(final Context context, final MetricsDenylist metricsDenylist) {

        log.logIfEnabled(DPLoggerBase.DPLevel.INFO, "RemoteMetricsConfigurationUpdater",
                "Constructor to initialize MetricsDenylist", new Object[0]);

        // Both arguments are validated before the field is set, so a constructed instance always
        // holds a non-null denylist.
        if (metricsDenylist == null) {
            throw new IllegalArgumentException("MetricsDenylist may not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context may not be null");
        }

        this.mMetricsDenylist = metricsDenylist;
    }

    @Override
    public void onConfigurationModified(Configuration configuration) {
        // The cast assumes the sync delivers a ConfigurationImpl; any other Configuration type
        // throws ClassCastException here.
        final ConfigurationImpl config = (ConfigurationImpl)configuration;
        final JSONObject newConfigurationJsonRepresentation = config.getAsJsonObject();
        log.logIfEnabled(DPLoggerBase.DPLevel.INFO, "updateMetricsDenylist", "Updating metrics Denylist", new Object[0]);
        // optJSONArray returns null when the key is missing or not an array, so updateDenylist may
        // receive null.
        final JSONArray denyListedEvents = newConfigurationJsonRepresentation.optJSONArray("metricsBlacklist");
        mMetricsDenylist.updateDenylist(denyListedEvents);
    }

    @Override
    public void onConfigurationUnmodified(Configuration configuration) {
        log.logIfEnabled(DPLoggerBase.DPLevel.INFO, "onConfigurationUnmodified",
                "Remote configuration unchanged, no action to take", new Object[0]);
    }

    @Override
    public void onFailure(Exception e) {
        log.logIfEnabled(DPLoggerBase.DPLevel.ERROR, "onFailure", "Remote configuration sync failed", new Object[]{e});
    }

    @Override
    public void onThrottle(long millisUntilNextSync) {
        log.logIfEnabled(DPLoggerBase.DPLevel.WARN, "onThrottle", "Sync request to Arcus was throttled", new Object[0]);
    }
}
