package com.amazon.avod.sync;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Configuration parameters for the Sync Service and its components.
 * The sync service configuration also includes download sync configurations for deleting expired content, refreshing licenses, refreshing metadata,
 * downloading new images and downloading missing licenses for offline content.
 */
public class SyncServiceConfig extends ConfigBase {

    /**
     * Default time window for the Sync Service timer in minutes
     */
    private static final long SYNC_SERVICE_TIMER_MINS_DEFAULT = 5;

    /**
     * Default time window for the Sync Service timer (used when the app is backgrounded) in minutes
     */
    private static final long SYNC_SERVICE_BACKGROUND_TIMER_MINS_DEFAULT = 90;

    // Configuration Keys
    private static final String SYNC_SERVICE_TIMER_MINS_KEY = "syncServiceTimerMinutes";
    /**
     * Values are looked up by these key strings, so changing a key stops finding values stored
     * under the old one. SyncScheduler converts the two timers from minutes to seconds for
     * addPeriodicSync, e.g. 5 min gives 300 s and 90 min gives 5400 s. The TTL defaults below are
     * 12 h = 43,200,000 ms, 7 days = 604,800,000 ms and 4 h = 14,400,000 ms. The inactivity
     * threshold is 30 days = 2,592,000,000 ms, which is larger than Integer.MAX_VALUE and only
     * fits because the values are longs. The last-activity default of -1 and the Charon
     * timestamps' default of 0 are INTERNAL values, set on the device rather than by the server.
     */
    private static final String SYNC_SERVICE_BACKGROUND_TIMER_MINS_KEY = "syncServiceBackgroundTimerMinutes";

    // Sync service timer for periodic sync refresh when the app is in the foreground
    public final ConfigurationValue<Long> mSyncServiceTimerMins = newLongConfigValue(SYNC_SERVICE_TIMER_MINS_KEY,
                                                                                      SYNC_SERVICE_TIMER_MINS_DEFAULT,
                                                                                      ConfigType.SERVER);

    // Sync service background timer for sync refresh when the app is in the Background
    public final ConfigurationValue<Long> mSyncServiceBackgroundTimerMins =
            newLongConfigValue(SYNC_SERVICE_BACKGROUND_TIMER_MINS_KEY,
                                SYNC_SERVICE_BACKGROUND_TIMER_MINS_DEFAULT,
                                ConfigType.SERVER);

    // Sync service foreground delay
    private final ConfigurationValue<Long> mSyncServiceDelayedTimerMillis =
            newLongConfigValue("syncServiceForegroundDelayMillis",
                    TimeUnit.SECONDS.toMillis(10),
                    ConfigType.SERVER);

    // Whether to allow Sync when the screen is off.
    private final ConfigurationValue<Boolean> mAllowWhenScreenOff =
            newBooleanConfigValue("allowSyncWhenScreenIsOff", false, ConfigType.SERVER);

    // Ttl for delete expired content job (ms), in the DownloadSync background jobs framework
    private final ConfigurationValue<Long> mDownloadSyncDeleteExpiredContentTTLms =
            newLongConfigValue("downloadSyncDeleteExpiredContentTTLms",
                    TimeUnit.HOURS.toMillis(12), ConfigType.SERVER);

    // Ttl for refresh license job (ms), in the DownloadSync background jobs framework
    private final ConfigurationValue<Long> mDownloadSyncRefreshLicenseTTLms =
            newLongConfigValue("downloadSyncRefreshLicenseTTLms",
                    TimeUnit.HOURS.toMillis(12), ConfigType.SERVER);

    // Ttl for refresh metadata job (ms), in the DownloadSync background jobs framework
    private final ConfigurationValue<Long> mDownloadSyncRefreshMetadataTTLms =
        newLongConfigValue("downloadSyncRefreshMetadataTTLms",
                TimeUnit.DAYS.toMillis(7), ConfigType.SERVER);

    // Ttl for download images job (ms), in the DownloadSync background jobs framework
    private final ConfigurationValue<Long> mDownloadSyncDownloadImagesTTLms =
            newLongConfigValue("downloadSyncDownloadImagesTTLms",
                    TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);

    // Ttl for download missing licenses job (ms), in the DownloadSync background jobs framework
    private final ConfigurationValue<Long> mDownloadSyncMissingLicenseTTLms =
            newLongConfigValue("downloadSyncMissingLicenseTTLms",
                    TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);

    // Allow Background WAN Sync feature.
    public final ConfigurationValue<Boolean> mAllowBackgroundWANSync =
            newBooleanConfigValue("allowBackgroundWANSync", false, ConfigType.SERVER);

    // Allow Background Wifi Sync feature.
    public final ConfigurationValue<Boolean> mAllowBackgroundWifiSync =
            newBooleanConfigValue("allowBackgroundWifiSync", true, ConfigType.SERVER);

    // Timestamp for the last time a user had any amount of activity.
    public final ConfigurationValue<Long> mLastUserActivityTimeMillis =
            newLongConfigValue("syncServiceLastUserActivityTimeMillis", -1L, ConfigType.INTERNAL);

    // Amount of inactivity in milliseconds
    public final ConfigurationValue<Long> mSyncServiceInactivityThreshold =
            newLongConfigValue("syncServiceInactivityThresholdMillis",
                    TimeUnit.DAYS.toMillis(1) * 30, ConfigType.SERVER);

    // Timestamp of the next Charon Sync
    private final ConfigurationValue<Long> mDownloadSyncNextCharonSyncTimeEpoch = newLongConfigValue("downloadNextCharonSyncTimeEpoch",
                    0, ConfigType.INTERNAL);

    // Timestamp of the last Charon Sync
    private final ConfigurationValue<Long> mDownloadSyncLastCharonSyncTimeEpoch = newLongConfigValue("downloadLastCharonSyncTimeEpoch",
                    0, ConfigType.INTERNAL);

    // Default value for how long to wait before syncing after playback has ended
    public final ConfigurationValue<Long> mDownloadSyncDelayAfterPlaybackSecs =
            newLongConfigValue("downloadSyncDelayAfterPlaybackSecs", 15, ConfigType.SERVER);

    // Minimum number of minutes to wait between consecutive successful sync operations
    private final ConfigurationValue<Long> mMinimumMinutesToNextSync =
            newLongConfigValue("minimumMinutesToNextSync", 30, ConfigType.SERVER);

    // Minimum interval between consecutive sync operations for an action
    private final ConfigurationValue<Long> mMinimumSyncActionTtlMillis =
            newLongConfigValue("minimumSyncActionTtlMillis", TimeUnit.MINUTES.toMillis(30), ConfigType.SERVER);

    // Enable/disable Charon sync
    private final ConfigurationValue<Boolean> mAllowCharonSync =
            newBooleanConfigValue("allowCharonSync", true, ConfigType.SERVER);

    /**
     * Singleton holder
     */
    public static class SingletonHolder {
        /**
         * The single shared instance, created when SingletonHolder is first used. SyncScheduler
         * and SyncPolicyChecker read it in their constructors, and RequestSyncServiceLauncher
         * reads it in its static initializer. The values read there are fixed at that point.
         */
        public static final SyncServiceConfig INSTANCE = new SyncServiceConfig();
    }

    public SyncServiceConfig() {
        super("aiv.syncServiceConfig");
    }
}
