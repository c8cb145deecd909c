package com.amazon.avod.content.backgrounddownload;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Media Config Specification for Downloads
 *
 */
public class SingleFileDownloadConfig extends MediaConfigBase {
    /**
     * Single instance holder pattern.
     */
    public static class SingletonHolder {
        /**
         * Singleton instance of this class.
         */
        public static final SingleFileDownloadConfig INSTANCE = new SingleFileDownloadConfig();

        /**
         * Private so the holder is never instantiated; INSTANCE is created when the holder class
         * is first used.
         */
        private SingletonHolder() {}
    }

    public final ConfigurationValue<Long> mMaxChunkSizeBytes;
    public final ConfigurationValue<Long> mCheckPointStepBytes;
    public final TimeConfigurationValue mDonwloadRequestTimeout;
    public final ConfigurationValue<Integer> mAudioConcurrentRequests;
    public final ConfigurationValue<Integer> mVideoConcurrentRequests;
    public final ConfigurationValue<Integer> mReservedSizeMegaBytes;
    public final ConfigurationValue<Boolean> mFasterSdCardDownload;
    public final ConfigurationValue<Integer> mMaxDownloadRetries;

    /**
     * Defaults use 20 MB chunks with a checkpoint every 5 MB, so a full chunk spans four
     * checkpoint steps. Requests time out after 3600 seconds, one hour. 500 MB of free space is
     * reserved, and up to 5 retries are allowed.
     */
    public SingleFileDownloadConfig() {
        // Each value is looked up by its key string, so the key, not the field name, decides which
        // stored override applies.
        mAudioConcurrentRequests = newIntConfigValue("playback_SingleFileDownloadAudioConcurrentRequests", 1);
        mVideoConcurrentRequests = newIntConfigValue("playback_SingleFileDownloadVideoConcurrentRequests", 2);
        mMaxChunkSizeBytes = newLongConfigValue(
                "playback_SingleFileDownloadMaxChunkSizeBytes", DataUnit.MEGABYTES.toBytes(20));
        mCheckPointStepBytes = newLongConfigValue(
                "playback_SingleFileDownloadCheckPointStepBytes", DataUnit.MEGABYTES.toBytes(5));
        mDonwloadRequestTimeout = newTimeConfigurationValue("playback_SingleFileDownloadDownloadRequestTimeout",
               TimeSpan.fromSeconds(3600), TimeUnit.SECONDS);
        mReservedSizeMegaBytes = newIntConfigValue("playback_SingleFileDownloadReseredSizeMegaBytes", 500);
        mFasterSdCardDownload = newBooleanConfigValue("playback_SingleFileDownloadFasterSdCardDownload", true);
        mMaxDownloadRetries = newIntConfigValue("playback_SingleFileDownloadMaxRetries", 5);
    }

    /**
     * Returns the number of concurrent audio requests to be utilized by the download service when downloading
     */
    public int getAudioConcurrentRequests() { return mAudioConcurrentRequests.getValue(); }

    /**
     * Returns the number of concurrent video requests to be utilized by the download service when downloading
     */
    public int getVideoConcurrentRequests() { return mVideoConcurrentRequests.getValue(); }

    /**
     * Returns the size of free space to reserve, in megabytes.
     */
    public int getReservedSizeMegaBytes() { return mReservedSizeMegaBytes.getValue(); }

    /**
     * Returns maximum number of attempts to download a DownloadRequest
     */
    public int getMaxDownloadRetries() { return mMaxDownloadRetries.getValue(); }
}
