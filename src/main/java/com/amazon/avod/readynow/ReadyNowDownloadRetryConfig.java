package com.amazon.avod.readynow;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.HashMap;

/**
 * Configuration values for ReadyNow Download Retry System.
 *
 * This config is used for keeping count on various parameters related to retries for downloads.
 */
public class ReadyNowDownloadRetryConfig extends ConfigBase {

    /**
     * Defines maximum number of download retries we can try for a download.
     */
    public final ConfigurationValue<Integer> mRetryLimit;

    /**
     * Counter to keep number of retries tried by a download.
     */
    public final ConfigurationValue<Integer> mRetryAttempt;

    /**
     * Defines maximum number of download deletion we can try for a download.
     */
    public final ConfigurationValue<Integer> mDeletionLimit;

    /**
     * Number of download deletions per errored download, keyed by ASIN.
     */
    public final HashMap<String, ConfigurationValue<Integer>> mDeletionsPerErroredUserDownload;

    /**
     * Creates the config object with all of its underlying configuration values.
     */
    public ReadyNowDownloadRetryConfig() {
        super("ReadyNowDownloadRetryConfig");
        // Values come from the server. The defaults allow 3 retries and 2 license releases per
        // ASIN.
        mRetryLimit = newIntConfigValue("ReadyNowDownloadRetryLimit", 3, ConfigType.SERVER);
        // A single counter shared by every Ready Now download rather than one per download. The
        // facilitator resets it on DOWNLOADED or DELETED.
        mRetryAttempt = newIntConfigValue("ReadyNowDownloadRetryAttempt", 0, ConfigType.INTERNAL);
        mDeletionLimit = newIntConfigValue("ReadyNowDownloadDeletionLimit", 2, ConfigType.SERVER);

        // Entries are added per ASIN on first use and removed when that ASIN's count is reset.
        mDeletionsPerErroredUserDownload = new HashMap<>();
    }

    /**
     * Removes the stored internal value under {@code key}, such as an ASIN's deletion count.
     */
    public void removeInternalConfigValue(final String key) {
        getEditor(ConfigType.INTERNAL).remove(key);
    }
}
