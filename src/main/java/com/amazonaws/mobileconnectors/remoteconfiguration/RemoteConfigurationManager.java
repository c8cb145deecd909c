/*
 * Holds the per-id pieces of remote configuration syncing: a SQLite store, an attribute set, a
 * fetch throttle and an HTTP fetcher pointed at the endpoint. The constructor builds each of them
 * but opens no connection and no database. It also binds the private preferences file in which the
 * install's instance id is kept. That id is made once and reused by later calls.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ArcusThrottler;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.AttributesImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationDb;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.RemoteConfigurationFetcher;

import java.net.URL;
import java.util.UUID;

/**
 * Keeps the configuration of one app configuration id in sync with the remote configuration
 * service: the stored copy, the attributes sent, the fetcher and the throttle of fetches. A
 * {@link RemoteConfigurationSyncTask} makes one sync.
 */
public class RemoteConfigurationManager {
    /**
     * Preference key under which the generated instance id is kept.
     */
    private static final String KEY_INSTANCE_ID = "localConfigurationInstanceId";
    public final String mAppConfigId;
    public final ConfigurationDb mConfigurationDb;
    public final Attributes mAttributes = new AttributesImpl();
    public final ArcusThrottler mThrottler = new ArcusThrottler();
    public final RemoteConfigurationFetcher mRemoteConfigurationFetcher;
    public int mLastSuccessfulSyncAttributeHash;
    private final SharedPreferences mPrefs;

    public RemoteConfigurationManager(final Context context, final String appConfigId, final URL endpoint) {
        mAppConfigId = appConfigId;
        mConfigurationDb = new ConfigurationDb(context);
        mRemoteConfigurationFetcher = new RemoteConfigurationFetcher(endpoint);
        mPrefs = context.getSharedPreferences("remote_configuration", Context.MODE_PRIVATE);
    }

    /** The id of this install's configuration instance, made on first use. */
    public synchronized String getOrGenerateLocalConfigurationInstanceId() {
        String id = mPrefs.getString(KEY_INSTANCE_ID, null);
        // A missing key means no id has been stored yet. A new random UUID is then written with
        // apply, which updates the in-memory preferences at once and writes to disk in the
        // background. Because the method is synchronized, two calls on this manager cannot make
        // two different ids.
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_INSTANCE_ID, id).apply();
        }
        return id;
    }
}
