/*
 * Declares the image download settings as configuration values, each with a key and a default, and
 * shares one instance through a holder class. The instance is built on the first read of
 * SingletonHolder.INSTANCE. Retry counts, cache size and the minimum thumbnail share are also
 * exposed through getters that unwrap the stored value.
 */
package com.amazon.avod.content.image;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper of the playback config for image downloads.
 */
public class ImageDownloaderConfig extends MediaConfigBase {
    public final TimeConfigurationValue mImageDownloadTimeout;
    public final TimeConfigurationValue mImageDownloadRetryDelay;
    public final ConfigurationValue<Integer> mForwardImageDownloadMaxRetryCount;
    public final ConfigurationValue<Integer> mBackwardImageDownloadMaxRetryCount;
    public final ConfigurationValue<Boolean> mImageDownloadMultiPeriodSupported;
    public final ConfigurationValue<List<String>> mSortedImageDownloadGranularitiesInSeconds;
    public final ConfigurationValue<Float> mMaxImageCacheSizeMB;
    public final TimeConfigurationValue mMinDurationForMultipass;
    public final ConfigurationValue<ImageDownloadStrategy> mImageDownloadStrategy;
    public final ConfigurationValue<Integer> mCompactDeviceHorizontalImageResolution;
    public final ConfigurationValue<Integer> mRegularDeviceHorizontalImageResolution;
    public final ConfigurationValue<Float> mMinPercentageRequiredToShowThumbnails;
    public final TimeConfigurationValue mImageDownloadTickInterval;
    public final TimeConfigurationValue mDurationThresholdForCurrentTierMultipass;
    public final ConfigurationValue<Boolean> mShouldDownloadDuplicateImagesForAd;
    public final ConfigurationValue<String> mAdUrlMarker;
    public final ConfigurationValue<Boolean> mReportLiveTrickplayAcquisition;

    private ImageDownloaderConfig() {
        // A time value takes a key, a default span and the unit in which the stored number is
        // read; this timeout defaults to 5 seconds and the retry delay below to 1 second.
        mImageDownloadTimeout = newTimeConfigurationValue(
                "playback_imageDownloadTimeoutSeconds",
                TimeSpan.fromSeconds(5.0),
                TimeUnit.SECONDS
        );

        mImageDownloadRetryDelay = newTimeConfigurationValue(
                "playback_imageDownloadRetryDelaySeconds",
                TimeSpan.fromSeconds(1.0),
                TimeUnit.SECONDS
        );


        // Forward passes default to 2 retries and backward passes to 1; ImageDownloadRetryPolicy
        // picks one of the two by direction.
        mForwardImageDownloadMaxRetryCount = newIntConfigValue(
                "playback_imageDownloadMaxRetryCount_forwardPass",
                2
        );

        mBackwardImageDownloadMaxRetryCount = newIntConfigValue(
                "playback_imageDownloadMaxRetryCount_backwardPass",
                1
        );

        mImageDownloadMultiPeriodSupported = newBooleanConfigValue(
                "playback_imageDownloadMultiPeriodSupported",
                false
        );

        // Stored as one semicolon-separated string; the default lists the granularities in
        // descending order, from 80 down to 10 seconds.
        mSortedImageDownloadGranularitiesInSeconds = newSemicolonDelimitedStringListConfigurationValue(
                "playback_sortedImageDownloadGranularitiesInSeconds",
                new String[]{"80", "40", "20", "10"}
        );

        mMaxImageCacheSizeMB = newFloatConfigValue(
                "playback_imageDownloadMaxCacheSizeMB",
                50.0f
        );

        mMinDurationForMultipass = newTimeConfigurationValue(
                "playback_imageDownloadMinDurationMultipassSeconds",
                TimeSpan.fromMinutes(10),
                TimeUnit.SECONDS
        );

        // This is the only value here given a ConfigType, SERVER; it defaults to MULTIPASS through
        // DYNAMIC_STRATEGY_DEFAULT.
        mImageDownloadStrategy = newEnumConfigValue(
                "playback_dynamicImageDownloadStrategy",
                DYNAMIC_STRATEGY_DEFAULT,
                ImageDownloadStrategy.class,
                ConfigType.SERVER
        );

        mCompactDeviceHorizontalImageResolution = newIntConfigValue(
                "playback_compactDeviceTrickplayHorizonalResolution",
                240
        );

        mRegularDeviceHorizontalImageResolution = newIntConfigValue(
                "playback_regularDeviceTrickplayHorizonalResolution",
                320
        );

        mMinPercentageRequiredToShowThumbnails = newFloatConfigValue(
                "playback_minPercentageRequiredToShowThumbnails",
                0.9f
        );

        // The zero default is read in milliseconds, unlike the second-based times above.
        mImageDownloadTickInterval = newTimeConfigurationValue(
                "playback_imageDownloadTickIntervalMillis",
                TimeSpan.fromMilliseconds(0),
                TimeUnit.MILLISECONDS
        );

        mDurationThresholdForCurrentTierMultipass = newTimeConfigurationValue(
                "playback_durationThresholdForCurrentTierMultipassSeconds",
                TimeSpan.fromMinutes(1),
                TimeUnit.SECONDS
        );

        mShouldDownloadDuplicateImagesForAd = newBooleanConfigValue("playback_shouldDownloadDuplicateImagesForAd", true);

        mAdUrlMarker = newStringConfigValue("playback_adUrlMarker", "dayone");

        mReportLiveTrickplayAcquisition = newBooleanConfigValue("playback_reportLiveTrickplayAcquisition", true);
    }

    /**
     * The Integer from getValue is unboxed here, so a null value would throw a
     * NullPointerException rather than return.
     */
    public int getForwardImageDownloadMaxRetryCount() {
        return mForwardImageDownloadMaxRetryCount.getValue();
    }

    public int getBackwardImageDownloadMaxRetryCount() {
        return mBackwardImageDownloadMaxRetryCount.getValue();
    }

    public float getMaxImageCacheSizeMB() {
        return mMaxImageCacheSizeMB.getValue();
    }

    /**
     * The min percentage of thumbnails required to show the trickplay thumbnails.
     */
    public float getMinPercentageRequiredToShowThumbnails() {
        return mMinPercentageRequiredToShowThumbnails.getValue();
    }

    /**
     * Although it is declared after the constructor, this static field is set while the class
     * initializes. That happens before SingletonHolder can call the constructor, so the strategy
     * default is already set there.
     */
    private static final ImageDownloadStrategy DYNAMIC_STRATEGY_DEFAULT = ImageDownloadStrategy.MULTIPASS;

    /**
     * Holder idiom: the JVM creates INSTANCE once, under its class initialization lock, on the
     * first access to this nested class. Every caller then shares that one config.
     */
    public static final class SingletonHolder {
        public static final ImageDownloaderConfig INSTANCE = new ImageDownloaderConfig();

        private SingletonHolder() {
        }
    }
}
