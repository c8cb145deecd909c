/*
 * Refreshes one app configuration. It first reads the stored copy and checks that its JSON parses;
 * a copy that fails to parse clears the configuration table. Then, under the manager's lock, the
 * throttler decides between reporting a wait and fetching from the service. The fetch sends a
 * clone of the attributes, the stored entity tag and a local instance id. A failure widens the
 * throttle window and picks a random retry point; a success sets the next sync 15 minutes out,
 * saves the result and reports modified or unmodified through the callback.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.ConfigurationNotFoundException;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ArcusThrottler;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.AttributesImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationDb;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfiguration;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfigurationImpl;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run ends in at most one of the four callback calls, and every one of those calls is made
 * while the manager lock is held.
 */
public final class RemoteConfigurationSyncTask implements Runnable {

    public final RemoteConfigurationManager remoteConfigurationManager;
    public final ConfigurationSyncCallback syncCallback;

    /**
     * Only stores the two references; the manager's database, throttler and fetcher are read when
     * run starts, not here.
     */
    public RemoteConfigurationSyncTask(final RemoteConfigurationManager remoteConfigurationManager,
                                final ConfigurationSyncCallback syncCallback) {
        this.remoteConfigurationManager = remoteConfigurationManager;
        this.syncCallback = syncCallback;
    }

    @Override
    public void run() {
            final RemoteConfigurationManager remoteConfigurationManager = this.remoteConfigurationManager;
            final ConfigurationSyncCallback syncCallback = this.syncCallback;
            final ConfigurationDb configurationDb = remoteConfigurationManager.mConfigurationDb;
            // Stays null when there is no database, no stored row or a corrupt row, and the fetch
            // then goes out with a null entity tag.
            RemoteConfiguration localRemoteConfig = null;

            if (configurationDb != null) {
                try {
                    localRemoteConfig = configurationDb.readRemoteConfiguration(remoteConfigurationManager.mAppConfigId);
                    if (localRemoteConfig != null) {
                        // Make sure the stored configuration is still valid JSON
                        new JSONObject(((ConfigurationImpl) ((RemoteConfigurationImpl) localRemoteConfig).mConfiguration).json);
                    }
                } catch (final ConfigurationNotFoundException e) {
                    Log.d("RemoteConfigurationManager", "Configuration was not found in local database.");
                    localRemoteConfig = null;
                } catch (final JSONException e) {
                    Log.w("RemoteConfigurationManager", "Removing corrupted configuration from local database.");
                    localRemoteConfig = null;
                    // Locking the database object keeps this wipe from interleaving with other
                    // code that locks it. The delete has no where clause, so every row of the
                    // configuration table goes, not only this app's row.
                    synchronized (configurationDb) {
                        SQLiteDatabase database = null;
                        try {
                            database = configurationDb.openDatabase();
                            database.beginTransaction();
                            database.delete("configuration", null, null);
                            Log.d("ConfigurationDb", "Deleted rows from configuration table");
                            database.setTransactionSuccessful();
                        } finally {
                            if (database != null) {
                                database.endTransaction();
                            }
                            configurationDb.closeDatabase();
                        }
                    }
                }
            }

            // Holding the manager lock makes the throttle check, the fetch and the throttler
            // updates one step for other code that locks the manager. The cloned attributes mean
            // the hash and the request see the same snapshot.
            synchronized (remoteConfigurationManager) {
                final AttributesImpl attributes = ((AttributesImpl) remoteConfigurationManager.mAttributes).clone();

                // Cause 10 marks a successful refresh, which is only throttled while the attributes are unchanged
                if ((remoteConfigurationManager.mThrottler.getTimeToNextSyncInMS() != 0L)
                        && ((remoteConfigurationManager.mThrottler.getCause() != 10)
                        || (remoteConfigurationManager.mLastSuccessfulSyncAttributeHash == attributes.hashCode()))) {
                    // Example: a success left cause 10 with 5 minutes remaining, so unchanged
                    // attributes get onThrottle and changed attributes fall through to a fetch.
                    // After a failure (cause 20), any remaining time throttles.
                    syncCallback.onThrottle(remoteConfigurationManager.mThrottler.getTimeToNextSyncInMS());
                } else {
                    String entityTag = null;
                    if (localRemoteConfig != null) {
                        entityTag = ((RemoteConfigurationImpl)localRemoteConfig).getEntityTag();
                    }
                    final String localConfigurationInstanceId =
                            remoteConfigurationManager.getOrGenerateLocalConfigurationInstanceId();

                    final RemoteConfiguration refreshedRemoteConfig;
                    try {
                        refreshedRemoteConfig =
                                remoteConfigurationManager.mRemoteConfigurationFetcher.fetch(
                                        remoteConfigurationManager.mAppConfigId,
                                        attributes,
                                        entityTag,
                                        localConfigurationInstanceId);
                    } catch (final Exception ex) {
                        // Widen the throttle window (up to 15 minutes) and retry at a random point within it
                        final ArcusThrottler throttler = remoteConfigurationManager.mThrottler;
                        if (throttler.getCurrentWindowSizeInMS() < 900000L) {
                            throttler.mSyncAttempts++;
                        }
                        // Example: with a 60000 ms window and a random draw of 0.25, the next
                        // attempt is allowed 15000 ms from now. elapsedRealtime is used, so
                        // changes to the wall clock do not move this time.
                        throttler.mNextSyncAttemptTime = SystemClock.elapsedRealtime()
                                + (long) (Math.random() * throttler.getCurrentWindowSizeInMS());
                        // Cause 20 marks a failure, so changed attributes no longer let a sync
                        // through before this time.
                        throttler.mCause = 20;
                        syncCallback.onFailure(ex);
                        // Returning here leaves the stored configuration and the last successful
                        // attribute hash as they were.
                        return;
                    }

                    // Only update after attempting to fetch the configuration succeeded
                    remoteConfigurationManager.mLastSuccessfulSyncAttributeHash = attributes.hashCode();
                    final ArcusThrottler throttler = remoteConfigurationManager.mThrottler;
                    // Success starts the failure count from zero again.
                    throttler.mSyncAttempts = 0;
                    // Next sync allowed after 15 minutes
                    throttler.mNextSyncAttemptTime = SystemClock.elapsedRealtime() + 900000L;
                    throttler.mCause = 10;

                    // mUpdate set means the service returned new content, which replaces the
                    // stored copy.
                    if (((RemoteConfigurationImpl) refreshedRemoteConfig).mUpdate) {
                        remoteConfigurationManager.mConfigurationDb.saveConfiguration(refreshedRemoteConfig);
                        syncCallback.onConfigurationModified(((RemoteConfigurationImpl) refreshedRemoteConfig).mConfiguration);
                    } else {
                        // Otherwise the stored JSON, id, origin and entity tag are saved again
                        // with a new Date, so only the fetch time changes.
                        final String configurationString =
                                ((ConfigurationImpl) ((RemoteConfigurationImpl)localRemoteConfig).getConfiguration()).json;
                        final RemoteConfigurationImpl configForUpdatingFetchTime = new RemoteConfigurationImpl(
                                new ConfigurationImpl(configurationString, new Date()),
                                ((RemoteConfigurationImpl)localRemoteConfig).getAppConfigurationId(),
                                ((RemoteConfigurationImpl)localRemoteConfig).getOrigin(),
                                ((RemoteConfigurationImpl)localRemoteConfig).getEntityTag(),
                                false);

                        remoteConfigurationManager.mConfigurationDb.saveConfiguration(configForUpdatingFetchTime);
                        syncCallback.onConfigurationUnmodified(configForUpdatingFetchTime.mConfiguration);
                    }
                }
            }
    }
}
