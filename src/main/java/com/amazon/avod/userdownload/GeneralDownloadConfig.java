package com.amazon.avod.userdownload;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Offers access to the general download related config values.
 */
public class GeneralDownloadConfig extends MediaConfigBase {

    /**
     * Controls whether a singular file downloading is enabled.
     */
    public final ConfigurationValue<Boolean> mSingleFileDownloadEnabled =
            newBooleanConfigValue("download_singleFileDownloadEnabled_2", true);

    /**
     * Constructor used to initialize config values.
     */
    public GeneralDownloadConfig() {
        // Whether to recover from a missing content session listener exception downloading.
        newBooleanConfigValue("download_recoverSessionContextIfMissing", true);
        // Whether to delete externally orphaned downloads.
        newBooleanConfigValue("download_externalOrphanedDownloadDeletion", true);
        // Whether to delete internally orphaned downloads.
        newBooleanConfigValue("download_internalOrphanedDownloadDeletion", true);
    }

    /**
     * Singleton holder for the general download config.
     */
    public static class SingletonHolder {
        /**
         * Created on first access to this holder. The JVM guarantees that one-time creation is
         * thread safe, so every caller shares these config values.
         */
        public static final GeneralDownloadConfig INSTANCE = new GeneralDownloadConfig();

        private SingletonHolder() {
        }
    }
}
