/*
 * Holds the configuration values for player health reporting. Each value is read through a
 * ConfigurationValue under its key, and its default applies when nothing overrides it. The flags
 * switch the whole report, and buffer fullness reports for two error cases, on or off. The other
 * values set the sampling interval, how many samples run in a row, and the low-buffer threshold.
 * One instance is shared through SingletonHolder.
 */
package com.amazon.avod.media.playback.reporting;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Configuration of the player health reports: whether they are sent, and how buffer fullness is
 * sampled and judged.
 */
public class PlayerHealthMetricsConfig extends MediaConfigBase {
    /**
     * On by default; it gates the player health report as a whole.
     */
    public final ConfigurationValue<Boolean> mIsPlayerHealthReportEnabled =
            newBooleanConfigValue("playback_isPlayerHealthReportEnabled", true);
    /**
     * Each error case has its own flag, so buffer fullness can be reported for acquisition errors
     * without doing so for stale manifests.
     */
    public final ConfigurationValue<Boolean> mIsBufferFullnessReportEnabledForAcquisitionError =
            newBooleanConfigValue("playback_isBufferFullnessReportEnabledForAcquisitionError", true);
    public final ConfigurationValue<Boolean> mIsBufferFullnessReportEnabledForStaleManifest =
            newBooleanConfigValue("playback_isBufferFullnessReportEnabledForStaleManifest", true);
    /** How often buffer fullness is sampled. Defaults to 5 seconds. */
    public final ConfigurationValue<Long> mBufferFullnessReportIntervalMillis =
            newLongConfigValue("playback_bufferFullnessReportIntervalMillis", 5_000L);
    /** How many samples in a row are reported before reporting stops. Defaults to 3. */
    public final ConfigurationValue<Integer> mContinuousBufferFullnessReportCount =
            newIntConfigValue("playback_continuousBufferFullnessReportCount", 3);
    /** The buffer fullness percentile at or below which a buffer counts as critically low. */
    public final ConfigurationValue<Long> mCriticalLowLevelOfBufferFullness =
            newLongConfigValue("playback_criticalLowLevelOfBufferFullness", 10L);

    public int getContinuousBufferFullnessReportCount() {
        // Unboxes the configured count; the other values are read through their fields.
        return mContinuousBufferFullnessReportCount.getValue();
    }

    /** Holds the shared instance. */
    public static class SingletonHolder {
        /**
         * Created once, when SingletonHolder is first used, through the JVM's class
         * initialization.
         */
        public static final PlayerHealthMetricsConfig PLAYER_HEALTH_METRICS_CONFIG = new PlayerHealthMetricsConfig();

        /**
         * The holder is never instantiated; it only carries the shared instance.
         */
        private SingletonHolder() {
        }
    }
}
