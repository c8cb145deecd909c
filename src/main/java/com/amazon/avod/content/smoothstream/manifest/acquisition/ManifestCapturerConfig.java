/*
 * Holds, as one shared instance, the tunable values for capturing and uploading manifests, each
 * registered through MediaConfigBase factory methods with a key and a default. The constructor
 * registers every value in order, keeping some in fields and registering others only by key.
 * ManifestCapturer reads the fields and calls the predicate methods, passing stream traits (live
 * linear, multi-period, DAI, ad manifest present) that are combined with per-trait flags to decide
 * whether an upload is queued. Ad manifest capture is decided from a switch flag together with an
 * experiment treatment lookup.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import amazon.android.config.ConfigurationValue;

import android.os.Environment;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.NoOpBetaConfig;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * This class defines all the configuration values that can be tuned via configuration.
 */
public class ManifestCapturerConfig extends MediaConfigBase {
    /**
     * Instance variable for this class since it is meant to act like a singleton
     */
    public static final ManifestCapturerConfig INSTANCE = new ManifestCapturerConfig();

    /**
     * Fallback for mErrorSeverityLevelToUploadManifest when no configured value overrides it.
     */
    private static final int DEFAULT_ERROR_SEVERITY_LEVEL_TO_UPLOAD_MANIFESTS = 3;

    /**
     * The max historial manifests that will be uploaded. (Previous manifests will be uploaded when capturing an error scenario).
     */
    public final ConfigurationValue<Integer> mMaxHistorialManifestsToUpload = newIntConfigValue("manifest_maxHistorialUploads", 2);

    /**
     * ManifestCapturer copies this into mIsEnabled once in its constructor, so a later change does
     * not reach a capturer that already exists.
     */
    public final ConfigurationValue<Boolean> mIsManifestCaptureEnabled = newBooleanConfigValue("manifest_isCaptureEnabled_3", true);

    /**
     * Enable this config to upload crashboards via Kinesis.
     */
    public final ConfigurationValue<Boolean> mIsCrashboardsUploadEnabled = newBooleanConfigValue("manifest_isCrashboardsUploadEnabled_2",
            false);

    public final ConfigurationValue<Boolean> mIsKinesisUploadEnabled = newBooleanConfigValue("manifest_isKinesisUploadEnabled", true);

    /**
     * The time window in which the capture rate is tracked.
     */
    public final TimeConfigurationValue mManifestCaptureTimeWindow;

    /**
     * When set to True, manifest XMLs are saved to external storage.
     * defaultValue=False
     */
    public final ConfigurationValue<Boolean> mIsExternalStorageDownloadEnabled;

    /**
     * If enabled, live stream manifests are uploaded even when no exception triggered the upload.
     */
    public final ConfigurationValue<Boolean> mUploadAllManifests;

    /**
     * Location to save manifest XMLs to.
     */
    public final ConfigurationValue<String> mExternalStorageDownloadPath;

    /**
     * Whether postmanifest replay is enabled.
     */
    public final ConfigurationValue<Boolean> mPostManifestReplayEnabled;

    /**
     * Input folder for postmanifest.
     */
    public final ConfigurationValue<String> mPostManifestInputFolder;

    /**
     * Maximum bytes per Kinesis Record.
     */
    public final ConfigurationValue<Integer> mMaxBytesPerKinesisRecord;

    /**
     * Each stream trait has a pair of flags: the continuous flag feeds isContinuousUploadEnabled
     * and the exception flag feeds isExceptionUploadEnabled.
     */
    public final ConfigurationValue<Boolean> mContinuousUploadEnabledForDAI;
    public final ConfigurationValue<Boolean> mExceptionUploadEnabledForDAI;
    public final ConfigurationValue<Boolean> mContinuousUploadEnabledForMultiPeriod;
    public final ConfigurationValue<Boolean> mExceptionUploadEnabledForMultiPeriod;
    public final ConfigurationValue<Boolean> mContinuousUploadEnabledForLiveLinear;
    public final ConfigurationValue<Boolean> mExceptionUploadEnabledForLiveLinear;

    /**
     * Whether to upload manifests when buffering.
     */
    public final ConfigurationValue<Boolean> mIsUploadManifestsWhenBufferEnabled;

    /**
     * Read through getErrorSeverityLevelToUploadManifest; defaults to
     * DEFAULT_ERROR_SEVERITY_LEVEL_TO_UPLOAD_MANIFESTS.
     */
    public final ConfigurationValue<Integer> mErrorSeverityLevelToUploadManifest;

    /**
     * Whether to upload manifests for fatal errors.
     */
    public final ConfigurationValue<Boolean> mIsUploadManifestsWhenFatalEnabled;

    /**
     * Checked first by shouldEnableAdManifestCapturer; when true, the result follows the
     * experiment treatment.
     */
    public final ConfigurationValue<Boolean> mShouldEnableAdManifestCapturer;

    /**
     * Consulted only when mShouldEnableAdManifestCapturer is false, and that path always ends in
     * false.
     */
    public final ConfigurationValue<Boolean> mShouldEnableAdManifestCapturerInBeta;

    /**
     * Whether to capture server-side ad manifests.
     */
    public final ConfigurationValue<Boolean> mShouldCaptureSSAIManifests;

    /**
     * Defaults to false, unlike mShouldCaptureSSAIManifests, which defaults to true.
     */
    public final ConfigurationValue<Boolean> mShouldCaptureCSAIManifests;

    /**
     * Fourth term of isExceptionUploadEnabled, applied only when the caller reports an ad
     * manifest.
     */
    public final ConfigurationValue<Boolean> mExceptionUploadEnabledForAd;

    /**
     * In ManifestCapturer.uploadInternal this, together with mHasAdManifest, lets a queued upload
     * proceed even when no exception triggered it.
     */
    public final ConfigurationValue<Boolean> mShouldUploadAllAdManifests;

    public final ConfigurationValue<Boolean> mShouldCleanupExternalStorageDownloadPath;

    /**
     * Private constructor to prevent instantiating directly
     */
    private ManifestCapturerConfig() {
        // Default 270 seconds, held in milliseconds (270000); ManifestCapturer builds its
        // SlidingWindowEventTracker from this window with a threshold of 1, which gates
        // captureParsedData.
        mManifestCaptureTimeWindow =
                newTimeConfigurationValue("manifest_captureTimeWindowMillis", TimeSpan.fromSeconds(270), TimeUnit.MILLISECONDS);
        mIsExternalStorageDownloadEnabled = newBooleanConfigValue("manifest_isExternalStorageDownloadEnabled", false);
        // In uploadInternal this only matters for live streams: with it set, an upload without an
        // exception is still sent.
        mUploadAllManifests = newBooleanConfigValue("manifest_uploadAllManifests", true);
        // The default is built from the external storage root when the singleton is created.
        mExternalStorageDownloadPath = newStringConfigValue(
                "manifests_externalStorageDownloadPath",
                /*default=*/Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/com.amazon.avod/saved_manifests/");
        // Default Firehose stream name to submit manifests to.
        newStringConfigValue("manifest_firehoseManifestsDatastreamName", "postmanifest-manifests-west-2");
        // Default Firehose stream name to submit logs to.
        newStringConfigValue("manifest_firehoseLogsDatastreamName", "postmanifest-logs");
        // Replay is off by default; mPostManifestInputFolder below sits under the same external
        // storage root.
        mPostManifestReplayEnabled = newBooleanConfigValue("manifest_manifestReplayEnabled", false);
        mPostManifestInputFolder = newStringConfigValue("manifest_postManifestInputFolder",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/com.amazon.avod/postmanifest");
        // Kinesis service enabled.
        newBooleanConfigValue("manifest_KinesisServiceEnabled", true);
        // Kinesis service AWS access key.
        newStringConfigValue("manifest_KinesisServiceAccessKey", "");
        // Kinesis service AWS access secret.
        newStringConfigValue("manifest_KinesisServiceAccessSecret", "");
        // 500 * 1024 gives a default of 512000 bytes, read through getMaxBytesPerKinesisRecord.
        mMaxBytesPerKinesisRecord = newIntConfigValue("manifest_MaxBytesPerKinesisRecord", 500 * 1024);
        mContinuousUploadEnabledForDAI = newBooleanConfigValue("manifest_ContinuousUploadEnabledForDAI", true);
        mExceptionUploadEnabledForDAI = newBooleanConfigValue("manifest_ExceptionUploadEnabledForDAI", true);
        // With this false by default, multi-period streams lead to continuous uploads only if the
        // DAI flag also matches.
        mContinuousUploadEnabledForMultiPeriod = newBooleanConfigValue("manifest_ContinuousUploadEnabledForMultiPeriod", false);
        mExceptionUploadEnabledForMultiPeriod = newBooleanConfigValue("manifest_ExceptionUploadEnabledForMultiPeriod", true);
        // Defaults to false, so under default values only DAI streams enable continuous upload.
        mContinuousUploadEnabledForLiveLinear = newBooleanConfigValue("manifest_ContinuousUploadEnabledForLiveLinear", false);
        mExceptionUploadEnabledForLiveLinear = newBooleanConfigValue("manifest_ExceptionUploadEnabledForLiveLinear", true);
        // Kinesis post time window in millisecond.
        newTimeConfigurationValue("manifest_KinesisPostTimeWindowMillis", TimeSpan.fromSeconds(60), TimeUnit.MILLISECONDS);
        mIsUploadManifestsWhenBufferEnabled = newBooleanConfigValue(
                "manifest_isUploadManifestsWhenBufferEnabled",
                false);
        mErrorSeverityLevelToUploadManifest = newIntConfigValue(
                "manifest_errorSeverityLevelToUploadManifest",
                DEFAULT_ERROR_SEVERITY_LEVEL_TO_UPLOAD_MANIFESTS);
        mIsUploadManifestsWhenFatalEnabled = newBooleanConfigValue(
                "manifest_isUploadManifestsWhenFatalEnabled",
                false);
        mShouldEnableAdManifestCapturer = newBooleanConfigValue(
                "manifest_shouldEnableAdManifestCapturer",
                false);
        mShouldEnableAdManifestCapturerInBeta = newBooleanConfigValue(
                "manifest_shouldEnableAdManifestCapturerInBeta",
                true);
        mShouldCaptureSSAIManifests = newBooleanConfigValue(
                "manifest_shouldCaptureSSAIManifests",
                true);
        mShouldCaptureCSAIManifests = newBooleanConfigValue(
                "manifest_shouldCaptureCSAIManifests",
                false);
        mExceptionUploadEnabledForAd = newBooleanConfigValue(
                "manifest_exceptionUploadEnabledForAd",
                true);
        mShouldUploadAllAdManifests = newBooleanConfigValue(
                "manifest_shouldUploadAllAdManifests",
                false);
        mShouldCleanupExternalStorageDownloadPath = newBooleanConfigValue(
                "manifest_shouldCleanupExternalStorageDownloadPath",
                true
        );
    }

    public int getErrorSeverityLevelToUploadManifest() {
        return mErrorSeverityLevelToUploadManifest.getValue();
    }

    public int getMaxBytesPerKinesisRecord() {
        return mMaxBytesPerKinesisRecord.getValue();
    }

    /**
     * ManifestCapturer uses this as the EvictingQueue capacity; with the default of 2 only the two
     * newest payloads are kept, and a negative value makes EvictingQueue.create throw
     * IllegalArgumentException.
     */
    public int getMaxHistoricalManifestsToUpload() {
        return mMaxHistorialManifestsToUpload.getValue();
    }

    /**
     * True when any trait the caller reports has its continuous flag set; with defaults, a DAI
     * stream gives true while a plain live linear or multi-period stream gives false.
     */
    public boolean isContinuousUploadEnabled(final boolean isNonAdLiveLinear, final boolean isMultiPeriod, final boolean isDAIStream) {
        // These checks only throw NullPointerException when a holder is null; the returned value
        // does not depend on them.
        Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
        Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);

        return (mContinuousUploadEnabledForLiveLinear.getValue() && isNonAdLiveLinear) ||
                (mContinuousUploadEnabledForMultiPeriod.getValue() && isMultiPeriod) ||
                (mContinuousUploadEnabledForDAI.getValue() && isDAIStream);
    }

    public boolean isExceptionUploadEnabled(final boolean isNonAdLiveLinear, final boolean isMultiPeriod,
                                            final boolean isDAIStream, final boolean hasAdManifest) {
        Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
        Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);

        // Because && binds tighter than ||, the grouping inside the last parenthesis still yields
        // a four-way OR; with all defaults true, a call with only hasAdManifest set returns true.
        return (mExceptionUploadEnabledForLiveLinear.getValue() && isNonAdLiveLinear) ||
                (mExceptionUploadEnabledForMultiPeriod.getValue() && isMultiPeriod) ||
                (mExceptionUploadEnabledForDAI.getValue() && isDAIStream ||
                        (mExceptionUploadEnabledForAd.getValue() && hasAdManifest));
    }

    public boolean shouldEnableAdManifestCapturer() {
        // The map lookup gives null when no experiment is registered under this key.
        final MobileWeblab sUploadAdManifestToS3 = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get(
                "SSAI_UPLOAD_AD_MANIFEST_TO_S3_343261");
        // True only when the experiment exists and its current treatment equals T1; a missing
        // experiment counts as false.
        final boolean isSsaiUploadAdManifestTreatment =
                sUploadAdManifestToS3 != null &&
                        sUploadAdManifestToS3.getCurrentTreatment().equals(WeblabTreatment.T1);

        // Enable at kill-switch
        if (mShouldEnableAdManifestCapturer.getValue()) {
            // With the switch on, capture is enabled exactly when the treatment check above
            // passed.
            return isSsaiUploadAdManifestTreatment;
        }
        // The beta config in use is a no-op, so beta devices don't enable capture.
        else if (mShouldEnableAdManifestCapturerInBeta.getValue()) {
            // This branch only checks that the holders are non-null and then falls through to
            // false.
            Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
            Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);
        }
        // Reached whenever the switch is off, whatever the treatment or the beta flag.
        return false;
    }
}
