/*
 * Declares the retry and back-off tunables of plugin downloads as configuration values with
 * defaults, read through the getters or the public fields, and shares one instance through
 * SingletonHolder.
 */
package com.amazon.avod.media.download.plugin.action;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Back-off between retried plugin downloads: it starts at the minimum, grows by the factor after
 * each failure and stops growing at the maximum; a download is tried at most the number of retries.
 */
public class RetriablePluginDownloaderConfig extends MediaConfigBase {
    /**
     * The 1 s and 30 s defaults are kept as millisecond counts under their keys and read back as
     * TimeSpan.
     */
    public final TimeConfigurationValue mMinBackOffMillis = newTimeConfigurationValue(
            "pluginDownloader_minBackOffMillis", TimeSpan.fromSeconds(1), TimeUnit.MILLISECONDS);
    public final TimeConfigurationValue mMaxBackOffMillis = newTimeConfigurationValue(
            "pluginDownloader_maxBackOffMillis", TimeSpan.fromSeconds(30), TimeUnit.MILLISECONDS);
    /**
     * With the defaults the delays run 1 s, 2 s, 4 s, 8 s, 16 s and then stay at the 30 s cap.
     */
    public final ConfigurationValue<Float> mBackOffGrowthFactor =
            newFloatConfigValue("pluginDownloader_backOffGrowthFactor", 2.0f);

    /**
     * Three tries at most by default.
     */
    public final ConfigurationValue<Integer> mNumRetries = newIntConfigValue("pluginDownloader_numRetries", 3);
    public final ConfigurationValue<Boolean> mEnableExponentialBackoff =
            newBooleanConfigValue("pluginDownloader_enableExponentialBackoff", true);

    /**
     * Unboxes the configuration value on every call rather than caching it.
     */
    public int getNumRetries() {
        return mNumRetries.getValue();
    }

    public float getBackOffGrowthFactor() {
        return mBackOffGrowthFactor.getValue();
    }

    /** Holds the shared instance. */
    public static class SingletonHolder {
        /**
         * Built when SingletonHolder is first loaded, which Java does on the first access to
         * INSTANCE.
         */
        public static final RetriablePluginDownloaderConfig INSTANCE = new RetriablePluginDownloaderConfig();

        /**
         * Private, so the holder itself is never instantiated.
         */
        private SingletonHolder() {
        }
    }
}
