/*
 * Exposes one boolean config value, on by default, through a single shared instance. Callers read
 * it through the ConfigurationValue each time rather than copying its default.
 */
package com.amazon.avod.userdownload;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Config of the downloads made through the player SDK ({@link PlaybackDownload}s).
 */
public class PlayerSdkDownloadConfig extends MediaConfigBase {
    /**
     * Whether playback looks for, and reports to, the player SDK's downloads.
     */
    public final ConfigurationValue<Boolean> mEnablePlayerSdkDownloads =
            newBooleanConfigValue("download_enablePlayerSdkDownloads", true);

    /**
     * Singleton holder for the player SDK download config.
     */
    public static class SingletonHolder {
        /**
         * Built on the first access to the holder class; the private holder constructor keeps
         * callers from creating more instances.
         */
        public static final PlayerSdkDownloadConfig INSTANCE = new PlayerSdkDownloadConfig();

        private SingletonHolder() {
        }
    }
}
