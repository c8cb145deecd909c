package com.amazon.avod.media.downloadservice.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.playbackclient.config.PlaybackConfig;

import java.util.concurrent.TimeUnit;

/**
 * Config params for the download service.
 */
public class DownloadServiceConfig extends MediaConfigBase {
    /**
     * Single shared instance, created when the class is initialised. Every config value below is
     * created and registered once, during this construction.
     */
    public static final DownloadServiceConfig INSTANCE = new DownloadServiceConfig();

    /** The number of milliseconds to wait to make a connection. */
    public final ConfigurationValue<Integer> mHttpConnectionTimeoutMilliseconds =
        newIntConfigValue("playback_cdnHttpConnectionTimeoutMilliseconds", 8000);

    /** The number of milliseconds to wait for a connection to receive data. */
    public final ConfigurationValue<Integer> mHttpSocketTimeoutMilliseconds =
            newIntConfigValue("playback_cdnHttpSocketTimeoutMilliseconds", 8000);

    /** The user agent to use for HTTP requests */
    public final ConfigurationValue<String> mHttpUserAgent =
            newStringConfigValue("playback_cdnHttpUserAgent", "AivAndroidPlayer/1.0 (AndroidDevice)");

    /** The URL to ping when a download failure occurs. */
    public final ConfigurationValue<String> mPingUrl =
        newStringConfigValue("playback_pingUrl_2", "https://connectivity.example/wifistub.html");

    /** The maximum number of downloads the download service will schedule. */
    public final ConfigurationValue<Integer> mMaxConcurrentDownloads =
            newIntConfigValue("playback_scheduledDownloadServiceMaxConcurrentDownloads", 2);

    /** The maximum number of threads that the download service will utilize to carry out the downloads. */
    public final ConfigurationValue<Integer> mDownloadServiceThreadPoolSize =
            newIntConfigValue("playback_scheduledDownloadServiceNumberOfThreads", 12);

    /** The greatest amount of time that idle worker threads will wait for new tasks before terminating. */
    public final TimeConfigurationValue mDownloadServiceThreadPoolCoreThreadKeepAliveTime =
            newTimeConfigurationValue("playback_scheduledDownloadServiceThreadPoolCoreThreadKeepAliveTimeSeconds",
                                          TimeSpan.fromSeconds(30.0),
                                          TimeUnit.SECONDS);

    /** The frequency with which the scheduled download service timeout sweep runs */
    public final TimeConfigurationValue mDownloadServiceTimeoutSweepCadence = newTimeConfigurationValue(
            "playback_scheduledDownloadServiceTimeoutSweepCadenceMillis", TimeSpan.fromMilliseconds(250L), TimeUnit.MILLISECONDS);

    /**
     * Determines whether the download service allows immediate downloads.
     */
    public final ConfigurationValue<Boolean> mAllowImmediateDownloads =
            newBooleanConfigValue("playback_downloadServiceAllowImmediateDownloads", false);

    /**
     * When true, getAdjustmentFactor may return 2, which doubles both the maximum concurrent
     * downloads and the thread pool size. The default, false, keeps both at their configured
     * values.
     */
    public final ConfigurationValue<Boolean> mAdjustMaxConcurrentDownloadCount =
            newBooleanConfigValue("playback_adjustMaxConcurrentDownloadCount", false);

    /**
     * Determines whether to fail if the downloaded content's size does not match the advertised content size
     */
    public final ConfigurationValue<Boolean> mFailOnContentLengthMismatch =
            newBooleanConfigValue("playback_downloadServiceFailOnContentLengthMismatch", true);

    /**
     * Maximum number of bandwidth samples to use to produce the rolling average bandwidth metric
     */
    public final ConfigurationValue<Integer> mBandwidthAverageCount =
            newIntConfigValue("playback_downloadServiceBandwidthAverageCount", 6);

    /**
     * The minimum wall-clock time we want the content buffer to contain before secondary
     * fragments will be downloaded for non-live content.
     */
    public final TimeConfigurationValue mPrimaryBufferBeforeSecondaryDownloads =
            newTimeConfigurationValue(
                    "playback_downloadServicePrimaryBufferBeforeSecondaryDownloadsSeconds",
                    TimeSpan.fromSeconds(20.0), TimeUnit.SECONDS);

    /**
     * The minimum fill ratio (relative to max buffer size) for the primary buffer before
     * secondary fragments will be downloaded for live content.
     */
    public final ConfigurationValue<Float> mLivePrimaryBufferFillRatioBeforeSecondaryDownloads =
            newFloatConfigValue("playback_livePrimaryBufferFillRatioBeforeSecondaryDownloads", 0.8f);

    /**
     * Controls the throttling factor to use when the application is in background.
     */
    public final ConfigurationValue<Float> mBackgroundThrottleFactor =
            newFloatConfigValue("playback_downloadServiceBackgroundThrottleFactor", 1.0f);

    /**
     * Sets the maximum delay of throttling download request before post it to next stage.
     */
    public final TimeConfigurationValue mMaxBackgroundThrottleDelay =
            newTimeConfigurationValue("playback_MaxDownloadServiceBackgroundThrottleDelay",
                    TimeSpan.fromSeconds(4.0), TimeUnit.SECONDS);

    /**
     * Control whether to ping the server in case of any download failure.
     */
    public final ConfigurationValue<Boolean> mPingServerAfterDownloadFailure =
            newBooleanConfigValue("playback_pingServerAfterDownloadFailure", false);

    /**
     * Controls how often the bandwidth is logged.
     */
    public final TimeConfigurationValue mBandwidthLogTimeIntervalSeconds =
            newTimeConfigurationValue("playback_BandwidthLogTimeIntervalSeconds",
                    TimeSpan.fromSeconds(60.0), TimeUnit.SECONDS);

    /**
     * Determines whether to tag sockets created by download service for traffic
     */
    public final ConfigurationValue<Boolean> mIsSocketTaggingEnabled =
            newBooleanConfigValue("playback_enableSocketTagging", false);

    /**
     * Determines whether the download service should use the throttled input stream metering class
     */
    public final ConfigurationValue<Boolean> mShouldUseThrottledMeteringInputStream =
            newBooleanConfigValue("playback_shouldUseThrottledMeteringInputStream", true);

    /**
     * Time threshold used by the throttled input stream metering class.
     */
    public final TimeConfigurationValue mThrottledMeteringInputStreamTimeThreshold =
            newTimeConfigurationValue("playback_throttledMeteringInputStreamTimeThresholdMillis",
                    TimeSpan.fromMilliseconds(500L), TimeUnit.MILLISECONDS);

    // Registers the server side config for MTA download error monitoring.
    {
        // Instance initializer, which runs during construction of INSTANCE in source order with
        // the field initializers. The result is not stored in a field, so this class never reads
        // the value itself.
        newBooleanConfigValue("mta_download_enabled", true, ConfigType.SERVER);
    }

    /**
     * Enable checking For DTID in query parameters.
     */
    public final ConfigurationValue<Boolean> mEnableDTIDInQueryParameters =
            newBooleanConfigValue("playback_enableDTIDInQueryForManifestAndFragment", true);

    // Registers the server side TTL config of the offline license validator.
    {
        // Same pattern. The default is 30 minutes in milliseconds: 30 × 60,000 = 1,800,000. The
        // value is not stored in a field here.
        newLongConfigValue("downloads_offline_license_validator_ttl_ms",
                TimeUnit.MINUTES.toMillis(30), ConfigType.SERVER);
    }

    /** Determines whether to request gzip compression for download service Http requests. */
    public final ConfigurationValue<Boolean> mShouldRequestGzipCompression =
            newBooleanConfigValue("playback_shouldRequestGzipCompression", true);

    /** Determines whether to enable the Http Response Cache. */
    public final ConfigurationValue<Boolean> mIsHttpResponseCacheEnabled =
            newBooleanConfigValue("playback_isHttpResponseCacheEnabled", true);

    /**
     * Maximum duration for which the Http Response Cache serves responses.
     */
    public final TimeConfigurationValue mHttpResponseCacheMaxAge =
            newTimeConfigurationValue("playback_httpResponseCacheMaxAgeMinutes",
                    TimeSpan.fromMinutes(60L), TimeUnit.MINUTES);

    /** Maximum size for the Http Response Cache (in megabytes). */
    public final ConfigurationValue<Integer> mHttpResponseCacheSizeMB =
            newIntConfigValue("playback_httpResponseCacheSizeMB", 50);

    /**
     * Determines whether request timeouts are strictly enforced.
     */
    public final ConfigurationValue<Boolean> mAreRequestTimeoutsStrictlyEnforced =
            newBooleanConfigValue("playback_areRequestTimeoutsStrictlyEnforced", true);

    /** Determines whether OkHttp is enabled for download service. */
    public final ConfigurationValue<Boolean> mIsOkHttpForDownloadServiceEnabled =
            newBooleanConfigValue("playback_isOkHttpForDownloadServiceEnabled", false);

    /** Whether the weblab decides if OkHttp is used for download service */
    public final ConfigurationValue<Boolean> mIsOkHttpForDownloadServiceWeblabEnabled =
            newBooleanConfigValue("playback_isOkHttpForDownloadServiceWeblabEnabled", true);

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private DownloadServiceConfig() {
    }

    /** The number of milliseconds to wait to make a connection. */
    public int getHttpConnectionTimeoutMilliseconds() {
        return mHttpConnectionTimeoutMilliseconds.getValue();
    }

    /** The number of milliseconds to wait for a connection to receive data. */
    public int getHttpSocketTimeoutMilliseconds() {
        return mHttpSocketTimeoutMilliseconds.getValue();
    }

    /**
     * With defaults this is 2 concurrent downloads, or 4 when the adjustment factor is 2. The
     * factor is re-evaluated on every call.
     */
    public int getDownloadServiceMaxConcurrentDownloads() {
        return mMaxConcurrentDownloads.getValue() * getAdjustmentFactor();
    }

    /**
     * Scaled by the same factor as the concurrent download limit, so the ratio of threads to
     * downloads stays as configured: 12 threads by default, or 24.
     */
    public int getDownloadServiceTheadPoolSize() {
        return mDownloadServiceThreadPoolSize.getValue() * getAdjustmentFactor();
    }

    public int getBandwidthAverageCount() {
        return mBandwidthAverageCount.getValue();
    }

    /**
     * Accessor for the minimum fill ratio threshold for the primary buffer before
     * downloading secondary fragments of live content in {@link DownloadServiceQueue}.
     */
    public float getLivePrimaryBufferFillRatioBeforeSecondaryDownloads() {
        // DownloadServiceQueue applies this ratio whenever the maximum primary buffer length is
        // known, and caps the result at the VOD threshold. The default is 0.8.
        return mLivePrimaryBufferFillRatioBeforeSecondaryDownloads.getValue();
    }

    /**
     * Accessor for the controls the throttling factor to use when the application is in background.
     */
    public float getBackgroundThrottleFactor() {
        return mBackgroundThrottleFactor.getValue();
    }

    /**
     * Whether the Http Response Cache is enabled.
     */
    public boolean isHttpResponseCacheEnabled() {
        return mIsHttpResponseCacheEnabled.getValue();
    }

    public int getHttpResponseCacheSizeMB() {
        return mHttpResponseCacheSizeMB.getValue();
    }

    public boolean isOkHttpForDownloadServiceEnabled() {
        // When this flag is true (the default), the weblab alone decides and
        // mIsOkHttpForDownloadServiceEnabled is ignored.
        if (mIsOkHttpForDownloadServiceWeblabEnabled.getValue()) {
            MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_OK_HTTP_FOR_DOWNLOAD_SERVICE_320669");
            // A weblab missing from the map gives false. Every treatment other than C gives true.
            return weblab != null && weblab.getCurrentTreatment() != WeblabTreatment.C;
        }
        // Reached only when the weblab flag is off.
        return mIsOkHttpForDownloadServiceEnabled.getValue();
    }

    /**
     * Returns 2 if mAdjustMaxConcurrentDownloadCount is set and embedded playback or the live cache
     * is enabled, otherwise 1.
     */
    private int getAdjustmentFactor() {
        // The factor is not stored. Both conditions are read on every call, and the result is
        // always 1 or 2.
        if (mAdjustMaxConcurrentDownloadCount.getValue() &&
                (PlaybackConfig.SingletonHolder.INSTANCE.mIsEmbeddedPlaybackEnabled.getValue()
                        || PlaybackConfig.SingletonHolder.INSTANCE.mIsLiveCacheEnabled.getValue())) {
            return 2;
        } else {
            return 1;
        }
    }
}
