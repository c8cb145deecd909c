/*
 * Declares two boolean download settings through MediaConfigBase, one defaulting to true and one
 * to false, and exposes one shared instance through a holder class.
 */
package com.amazon.avod.media.download.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Exposes configurable values for playback downloads.
 */
public class PlaybackDownloadConfig extends MediaConfigBase {

    public final ConfigurationValue<Boolean> mDoDownloadDiskPersistenceSanityCheck =
            newBooleanConfigValue("playback_download_doDownloadDiskPersistenceSanityCheck", true);

    public final ConfigurationValue<Boolean> mDoDownloadDiskPersistenceSanityCheckFixes =
            newBooleanConfigValue("playback_download_doDownloadDiskPersistenceSanityCheckFixes", false);

    /**
     * The instance is built when SingletonHolder is first initialized, not when
     * PlaybackDownloadConfig loads, and the private constructor keeps the holder itself from being
     * instantiated.
     */
    public static class SingletonHolder {
        public static final PlaybackDownloadConfig INSTANCE = new PlaybackDownloadConfig();

        private SingletonHolder() {
        }
    }
}
