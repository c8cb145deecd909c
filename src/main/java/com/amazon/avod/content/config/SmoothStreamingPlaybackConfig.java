/*
 * Collects the streaming playback, download, manifest, buffering, native-memory and
 * experiment-driven heap settings into one shared object, INSTANCE, built once by a private
 * constructor. The constructor binds each public final field to a configuration key and a default,
 * mostly through helpers inherited from MediaConfigBase, with a few built through profile-aware or
 * JSON-backed value classes. Callers either read the public fields directly or use the getters,
 * which call getValue on every request instead of keeping a copy. Several getters prefer numbers
 * from a supplied Heuristics object's playback config and fall back to the local setting when that
 * object or its config is null. Two getters choose heap-allocator values by experiment treatment.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.internal.JacksonJsonConfigurationValue;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.LiveRetentionPolicy;
import com.amazon.avod.content.urlvending.FailoverMap;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SmoothStreamingPlaybackConfig extends MediaConfigBase {
    /**
     * Created eagerly during class initialization and the only static field. Because the
     * constructor is private, every caller shares these same ConfigurationValue objects, so any
     * mutable state added to this class would also be shared by every caller.
     */
    public static final SmoothStreamingPlaybackConfig INSTANCE =
            new SmoothStreamingPlaybackConfig();

    /**
     * Minimum buffered duration for resuming, 8 seconds by default. getRequiredCacheSizeForResume
     * returns this only when no heuristics playback config is available.
     */
    public final TimeConfigurationValue mCacheRequiredForResume;
    /**
     * Minimum buffered duration for starting streaming playback, 6 seconds by default. It is the
     * fallback inside getRequiredCacheSizeForStreamingPlayback.
     */
    public final TimeConfigurationValue mCacheRequiredForStreamingPlayback;
    /**
     * The ad-inserted live and plain live thresholds have no getter in this class and are reached
     * only through the public fields. Both default to 6 seconds, the same as the non-live value,
     * but each has its own key, so they can be tuned separately.
     */
    public final TimeConfigurationValue mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds;
    public final TimeConfigurationValue mCacheRequiredForStreamingPlaybackForLive;
    public final ConfigurationValue<Integer> mMaxVideoBitrateWhenBufferEmpty;
    /**
     * Held as an int number of bytes. Its default is computed from megabytes in the constructor
     * instead of being written as a literal.
     */
    public final ConfigurationValue<Integer> mMaximumSampleSizeBytes;
    /**
     * Holds a four-character audio codec code as a plain String, not an AudioStreamType, so a
     * configured value is not checked against the enum here.
     */
    public final ConfigurationValue<String> mDefaultAudioStream;
    public final ConfigurationValue<Boolean> mAllowListingLanguagesAcrossAudioFormats;
    public final ConfigurationValue<Boolean> mUseLastBandwidthForAccessPointOnResume;
    public final TimeConfigurationValue mLastResumablePositionFromEndOfContent;
    public final ConfigurationValue<Integer> mInMemoryDriveSizeInMb;
    /**
     * Forward and backward buffer lengths in whole seconds, 180 and 60 by default. The two
     * matching getters return these only when a Heuristics object with a non-null playback config
     * is not supplied. Otherwise the heuristics values replace them entirely.
     */
    public final ConfigurationValue<Integer> mStreamingFutureBufferSizeSeconds;
    public final ConfigurationValue<Integer> mStreamingPastBufferSizeSeconds;
    /**
     * Separate per-fragment byte overheads for video, audio and subtitle tracks, 2200, 1650 and
     * 2000 by default, so each track type can be adjusted without affecting the others.
     */
    public final ConfigurationValue<Integer> mVideoFragmentOverheadBytes;
    public final ConfigurationValue<Integer> mAudioFragmentOverheadBytes;
    public final ConfigurationValue<Integer> mSubtitleFragmentOverheadBytes;
    public final ConfigurationValue<Integer> mBandwidthAverageCount;
    public final ConfigurationValue<Integer> mSaveStatusEveryXFragment;
    /**
     * Stored as a bare integer count of seconds. getRequiredCacheSizeForProgressivePlayback wraps
     * it in a TimeSpan on each call, whereas the streaming and resume thresholds above are already
     * TimeConfigurationValues.
     */
    public final ConfigurationValue<Integer> mRequiredCacheSizeForProgressivePlayback;
    public final ConfigurationValue<Integer> mDiskSpaceOverheadMegs;
    public final ConfigurationValue<Integer> mConcurrentDownloadTaskNumberOfRequests;
    public final ConfigurationValue<Integer> mNumberOfRetriesBeforeEndingProgressiveDownload;
    public final ConfigurationValue<Integer> mInitialBandwidthEstimateKbps;
    /**
     * Enum-typed setting. A configured string is mapped onto FragmentValidationMode using the
     * class token passed in the constructor, with ITERATE_SAMPLES as the default.
     */
    public final ConfigurationValue<FragmentValidationMode> mDownloadValidationMode;

    /**
     * The fixed download timeout defaults to TimeSpan.MAX_VALUE. The streaming timeouts are
     * bounded between 4 and 30 seconds by default, and the float scaling factor beside them is
     * exposed through getStreamingTimeoutScalingFactor.
     */
    public final TimeConfigurationValue mDownloadFixedFragmentTimeout;
    public final TimeConfigurationValue mStreamingMinFragmentTimeout;
    public final TimeConfigurationValue mStreamingMaxFragmentTimeout;
    public final ConfigurationValue<Float> mStreamingTimeoutScalingFactor;
    public final ConfigurationValue<Integer> mStreamingAudioMaxTriesBeforeRemovingTimeout;
    public final TimeConfigurationValue mLogFragmentInfoAfterTime;

    /**
     * Retry delay settings: 100 ms for streaming, 1000 ms for downloads and a 30-second maximum.
     * Only the streaming value has a getter here, and the other two are read through the fields.
     */
    public final TimeConfigurationValue mStreamingRetryDelayBackoff;
    public final TimeConfigurationValue mDownloadRetryDelayBackoff;
    public final TimeConfigurationValue mMaximumRetryDelay;
    public final TimeConfigurationValue mPlayheadCorrectionThreshold;

    public final ConfigurationValue<Boolean> mIsFilebackedContentStoreMapNeeded;
    public final ConfigurationValue<Boolean> mIsInMemoryDriveEnabled;
    public final ConfigurationValue<Boolean> mUseDashFragmentParserForSmoothStreams;
    public final ConfigurationValue<Boolean> mIsMemoryBackedContentStoreEnabled;
    /**
     * The native memory maximum and minimum are exposed as ordinary integer ConfigurationValues,
     * but the constructor builds them from per-profile tables rather than a single default.
     */
    public final ConfigurationValue<Integer> mNativeMemoryAllocationMaxInMegabytes;
    public final ConfigurationValue<Integer> mNativeMemoryAllocationMinInMegabytes;
    public final ConfigurationValue<Integer> mNativeMemoryAllocationRetryFallbackInMegabytes;
    public final ConfigurationValue<Boolean> mNativeMemoryAllocationReopenVramLibrary;
    /**
     * Baseline heap allocator flags. getHeapAllocatorFlags returns this unless the experiment gate
     * is on and a T1 to T3 treatment is active, in which case one of the flag fields declared
     * further down wins.
     */
    public final ConfigurationValue<Integer> mHeapAllocatorFlags;
    /**
     * Baseline spill percentage, 20 by default. It is overridden in the same way as the flags, by
     * getHeapSpillRatioInPercents, through the T1 to T3 spill fields.
     */
    public final ConfigurationValue<Integer> mHeapSpillRatioInPercents;
    public final ConfigurationValue<Integer> mHeapFragmentationHeadroomInPercents;
    public final ConfigurationValue<Boolean> mShouldFatalOnNativeMemAllocFailures;

    /**
     * VOD and live manifests have separate try counts (6 and 30) and separate timeouts (10 seconds
     * each), so live retry behaviour can be tuned without touching VOD.
     */
    public final ConfigurationValue<Integer> mManifestDownloadTries;
    public final ConfigurationValue<Integer> mLiveManifestDownloadTries;
    public final TimeConfigurationValue mManifestDownloadTimeout;
    public final TimeConfigurationValue mLiveManifestDownloadTimeout;
    public final ConfigurationValue<Boolean> mManifestDownloadAllowCompression;
    public final ConfigurationValue<Boolean> mManifestResponseCacheEnabled;
    /**
     * Exponential-backoff settings for manifest retries: a 100 ms minimum, a 3000 ms maximum and a
     * growth factor of 2.0. Only the growth factor has a getter, and the minimum and maximum are
     * read through the public fields.
     */
    public final ConfigurationValue<Boolean> mIsManifestRetryWithExponentialBackoffAllowed;
    public final TimeConfigurationValue mManifestDownloadRetryMinBackoffMillis;
    public final TimeConfigurationValue mManifestDownloadRetryMaxBackoffMillis;
    public final ConfigurationValue<Float> mManifestDownloadRetryBackoffGrowthFactor;
    public final ConfigurationValue<Boolean> mIsPlayerRestartForManifestDownloadFailureAllowed;

    /**
     * Retry, timeout and caching settings for PSSH fragment downloads, kept apart from the
     * manifest equivalents. The timeout defaults to TimeSpan.MAX_VALUE, and
     * getNumberOfPsshFragmentDownloadTries exposes the try count.
     */
    public final ConfigurationValue<Integer> mPsshFragmentDownloadTries;
    public final TimeConfigurationValue mPsshFragmentDownloadTimeout;
    public final ConfigurationValue<Boolean> mPsshFragmentResponseCacheEnabled;

    /**
     * Integer bit flags for the DASH parser, 0 by default, read through getDashParserFlags.
     */
    public final ConfigurationValue<Integer> mDashParserFlags;
    public final ConfigurationValue<Boolean> mShouldSupportSignedCompositionTimeOffset;

    public final ConfigurationValue<Boolean> mFragmentRepairEnabledOnWAN;
    public final ConfigurationValue<Boolean> mIsHttpsFallbackAllowed;

    public final TimeConfigurationValue mSubtitleLeadTime;
    public final ConfigurationValue<Boolean> mEncodedDashManifest;
    public final ConfigurationValue<Boolean> mReportInvalidResolutionSwitch;
    /**
     * Audio/video download synchronization threshold, 10 seconds by default, alongside a boolean
     * for the bidirectional mode that defaults to off.
     */
    public final TimeConfigurationValue mDashAudioVideoDownloadSynchronizationThreshold;
    public final ConfigurationValue<Boolean> mIsBidirectionalAudioVideoSynchronizationEnabled;

    public final TimeConfigurationValue mDashFixedBitrateDownloadTimeout;
    public final TimeConfigurationValue mStopDashDownloaderTimeout;

    public final ConfigurationValue<Boolean> mShouldSelectLowerAudioBitrates;
    /**
     * The start audio bitrate mode is an enum defaulting to AUDIO_FORMAT_BASED. The fixed static
     * bitrate beside it defaults to 0 and is exposed through getFixedStaticAudioBitrate.
     */
    public final ConfigurationValue<StartAudioBitrateSelectionMode> mStartAudioBitrateSelectionMode;
    public final ConfigurationValue<Integer> mFixedStaticAudioBitrate;
    public final ConfigurationValue<Integer> mMemstoreReservedMemoryInMegaBytes;

    public final ConfigurationValue<Boolean> mAudioAdaptationSetSwitchingEnabled;
    public final ConfigurationValue<Boolean> mHeuristicsDownloadControlsEnabled;
    /**
     * Limits for auxiliary downloads. The start thresholds default higher than the maintain
     * thresholds: 800 vs 0 kbps, and 40 vs 20 seconds of buffer. Keeping start at or above
     * maintain preserves that gap when retuning. Each of the six limits has its own getter.
     */
    public final ConfigurationValue<Integer> mMaxAuxiliaryConcurrentRequests;
    public final ConfigurationValue<Integer> mMaxAuxiliaryRequestsCancellation;
    public final ConfigurationValue<Integer> mMinBandwidthToStartAuxiliaryDownloadKbps;
    public final ConfigurationValue<Integer> mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    public final ConfigurationValue<Integer> mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    public final ConfigurationValue<Integer> mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    /**
     * Selection mode kept as a free-form String defaulting to "LEGACY" rather than an enum, so no
     * conversion into a fixed set of modes happens in this class.
     */
    public final ConfigurationValue<String> mAudioAdaptationSetSelectionMode;
    public final ConfigurationValue<Boolean> mUseDynamicFrontBufferForLiveStreaming;
    /**
     * The live retention policy comes as an enable flag, off by default, plus an enum policy
     * defaulting to ASCENDING_LIVE_EDGE_SLIDING_WINDOW and a debug-log flag that is on by default.
     */
    public final ConfigurationValue<Boolean> mIsLiveRetentionPolicyConfigEnabled;
    public final ConfigurationValue<LiveRetentionPolicy> mLiveRetentionPolicy;
    public final ConfigurationValue<Boolean> mIsLiveRetentionPolicyDebugLogEnabled;
    public final ConfigurationValue<Boolean> mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming;

    /**
     * Integer padding, 1 by default, read through
     * getSingleFragmentContentStoreConsumptionHeadPadding.
     */
    public final ConfigurationValue<Integer> mSingleFragmentContentStoreConsumptionHeadPadding;

    public final ConfigurationValue<Boolean> mContentDebugInfoEnabled;
    public final ConfigurationValue<Boolean> mDetailedContentDebugInfoEnabled;
    public final ConfigurationValue<Boolean> mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback;
    public final ConfigurationValue<Boolean> mManifestValidationEnabled;
    public final ConfigurationValue<Boolean> mConsumeExactAudioFragment;
    public final ConfigurationValue<Boolean> mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled;
    /**
     * A plain int in milliseconds, 20000 by default, unlike the gap and overlap thresholds below,
     * which are TimeConfigurationValues in milliseconds with defaults of 1 and 500.
     */
    public final ConfigurationValue<Integer> mMinUpdatePeriodToEnableManifestRefreshThresholdMillis;
    /**
     * Two independent CDN switching flags under different keys: this one defaults to false, and
     * the one suffixed TNF defaults to true.
     */
    public final ConfigurationValue<Boolean> mIsFailoverManagerBasedCDNSwitchingEnabled;
    public final ConfigurationValue<Boolean> mIsOffsetForFragmentGapOrOverlapEnabled;
    public final TimeConfigurationValue mFragmentGapOrOverlapThresholdMillis;
    public final TimeConfigurationValue mFragmentGapOrOverlapReportingThresholdMillis;
    public final ConfigurationValue<Boolean> mIsAdAudioFragmentRoundingFixEnabled;
    public final ConfigurationValue<Boolean> mForceSnipOverlappedFragments;
    public final ConfigurationValue<Boolean> mAddFragmentUrlToSampleHolder;
    public final ConfigurationValue<Boolean> mIsFailoverManagerBasedCDNSwitchingEnabledTNF;
    /**
     * JSON-backed map parsed by FailoverMap.Parser. Unlike the other fields, it is built directly
     * against the SERVER config editor, with FailoverMap.DEFAULT_INSTANCE as the default.
     */
    public final JacksonJsonConfigurationValue<FailoverMap> mFailoverMap;
    public final ConfigurationValue<Integer> mSingleFileReadyToWatchDeltaPercentage;
    public final ConfigurationValue<Boolean> mSkipAudioQualityChangeUpdates;
    public final ConfigurationValue<Integer> mManifestRefreshThreads;
    public final ConfigurationValue<Boolean> mValidateProtectionHeaderBeforeUsing;
    public final ConfigurationValue<Boolean> mShouldFetchVodPsshFromInitFragment;

    /**
     * VOD and live choose the legacy monitor independently. shouldUseLegacyPerformanceMonitor
     * reads exactly one of these two fields, depending on its isLive argument.
     */
    public final ConfigurationValue<Boolean> mShouldUseLegacyPerformanceMonitorVOD;
    public final ConfigurationValue<Boolean> mShouldUseLegacyPerformanceMonitorLive;

    public final ConfigurationValue<Boolean> mShouldUseManifestContentStore;
    public final ConfigurationValue<Boolean> mUseMultiPeriodForSegmentTemplateBasedManifest;
    /**
     * Default multi-period audio language as a String, "eng" unless configured.
     */
    public final ConfigurationValue<String> mDefaultAudioLanguageMultiPeriod;
    public final ConfigurationValue<Boolean> mShouldValidateMinimalStreamCountPerPeriod;
    public final ConfigurationValue<Boolean> mCorrectAudioStreamBoundaries;
    public final ConfigurationValue<Boolean> mShouldUseNativeMemoryForManifest;
    public final ConfigurationValue<Boolean> mShouldRequestSegmentListManifest;

    /**
     * Separate heuristic algorithms for VOD and live: MAGNITUDE and SHORT_BUFFER by default.
     */
    public final ConfigurationValue<HeuristicAlgorithm> mHeuristicAlgorithmVOD;
    public final ConfigurationValue<HeuristicAlgorithm> mHeuristicAlgorithmLive;

    public final ConfigurationValue<Boolean> mMidstreamSwitchingEnabled;
    /**
     * Live cache look-ahead and look-behind default to 10 seconds each and the ticker to 100 ms.
     * Its requests use PriorityTier.SECONDARY unless configured.
     */
    public final TimeConfigurationValue mLiveCacheBufferLookAhead;
    public final TimeConfigurationValue mLiveCacheBufferLookBehind;
    public final TimeConfigurationValue mLiveCacheTickerInterval;
    public final ConfigurationValue<PriorityTier> mLiveCacheRequestPriorityTier;
    public final ConfigurationValue<Boolean> mUseOptimizedCleaningOutOfWindowFragments;
    public final ConfigurationValue<Boolean> mShouldCleanOutOfWindowFragmentsBeforeDownload;
    public final ConfigurationValue<Boolean> mShouldUseURIBasedBaseURLResolution;
    public final ConfigurationValue<Boolean> mShouldUseHierarchicalBaseURLResolver;

    /**
     * getRequiredCacheSizeForWhisperCache does not read this flag; that getter decides only on
     * whether the heuristics object and its playback config are non-null. The flag is available to
     * callers through the field.
     */
    public final ConfigurationValue<Boolean> mShouldGetDurationToCacheFromHeuristics;
    public final TimeConfigurationValue mCacheDurationForWhisperCache;

    public final ConfigurationValue<Integer> mReportingCadenceForFragmentDiagnostics;
    public final ConfigurationValue<Boolean> mShouldListenForPrimaryDownloadEvents;
    public final ConfigurationValue<Boolean> mShouldNotifyHeuristicsOnDownloaderStateChange;

    /**
     * Gate for the experiment-driven heap settings, off by default. While it is false, the two
     * heap getters return the baseline flags and spill ratio without looking up any experiment.
     */
    public final ConfigurationValue<Boolean> mHeapAllocatorWeblabEnabled;
    /**
     * Per-treatment flags for T1 to T3, all 0x1 by default, the same as the baseline. With
     * defaults, the active treatment therefore has no effect until these keys are configured.
     */
    public final ConfigurationValue<Integer> mHeapAllocatorFlagsT1;
    public final ConfigurationValue<Integer> mHeapAllocatorFlagsT2;
    public final ConfigurationValue<Integer> mHeapAllocatorFlagsT3;
    /**
     * Per-treatment spill ratios for T1 to T3, all 20 by default, matching the baseline spill
     * ratio.
     */
    public final ConfigurationValue<Integer> mHeapSpillRatioInPercentsT1;
    public final ConfigurationValue<Integer> mHeapSpillRatioInPercentsT2;
    public final ConfigurationValue<Integer> mHeapSpillRatioInPercentsT3;

    public final ConfigurationValue<Boolean> mShouldPersistCdnManifestRedirects;
    public final ConfigurationValue<Boolean> mShouldAllowCdnFragmentRedirects;

    /**
     * The override value is used together with the enable flag above, which defaults to false.
     */
    public final ConfigurationValue<Boolean> mIsManifestUrlOverrideEnabled;
    public final ConfigurationValue<String> mManifestUrlOverrideValue;
    /**
     * A set of error names parsed from a semicolon-delimited string.
     */
    public final ConfigurationValue<Set<String>> mMalformedManifestOriginFailoverAllowList;

    public final ConfigurationValue<Boolean> mIsStaleManifestSimulationEnabled;

    /**
     * Runs once, from the INSTANCE initializer. Java's final-field rules require each field above
     * to be assigned exactly once in this body, so adding a field means adding its assignment here
     * too.
     */
    private SmoothStreamingPlaybackConfig() {
        // Time values pair a key, a default TimeSpan and a TimeUnit. Throughout this constructor,
        // wherever the key names a unit (InSec, Seconds, Millis, Milliseconds), the TimeUnit
        // matches it. Keep that pairing when adding keys.
        mCacheRequiredForResume = newTimeConfigurationValue(
                "rtw_minimumCacheRequiredForResumeInSec", TimeSpan.fromSeconds(8), TimeUnit.SECONDS);
        mCacheRequiredForStreamingPlayback = newTimeConfigurationValue(
                "rtw_minimumCacheRequiredForPlaybackInSec", TimeSpan.fromSeconds(6), TimeUnit.SECONDS);
        mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds = newTimeConfigurationValue(
                "rtw_minimumCacheRequiredForPlaybackInSecAdInserted", TimeSpan.fromSeconds(6), TimeUnit.SECONDS);
        mCacheRequiredForStreamingPlaybackForLive = newTimeConfigurationValue(
                "rtw_minimumCacheRequiredForPlaybackInSecLive", TimeSpan.fromSeconds(6), TimeUnit.SECONDS);
        mMaxVideoBitrateWhenBufferEmpty = newIntConfigValue("heuristicsOverride_maxVideoBitrateWhenBufferEmpty", 700_000);
        // The default is computed through DataUnit and cast to int to fit this integer setting.
        // Eight megabytes fits comfortably, but a default at or beyond Integer.MAX_VALUE bytes
        // would not survive the cast.
        mMaximumSampleSizeBytes = newIntConfigValue("streaming_MaximumSampleSizeBytes", (int) DataUnit.MEGABYTES.toBytes(8));
        // The default is taken from the enum's fourCC field, so this setting stays a String while
        // its default tracks AudioStreamType.
        mDefaultAudioStream = newStringConfigValue("streaming_DefaultAudioStream", AudioStreamType.AACL.fourCC);
        mAllowListingLanguagesAcrossAudioFormats = newBooleanConfigValue("streaming_allowListingLanguagesAcrossAudioFormats", true);
        mUseLastBandwidthForAccessPointOnResume = newBooleanConfigValue("streaming_UseLastBandwidthForAccessPoint", true);
        mLastResumablePositionFromEndOfContent = newTimeConfigurationValue(
                "player_lastResumablePositionFromEndOfContent", TimeSpan.fromSeconds(15), TimeUnit.SECONDS);
        mInMemoryDriveSizeInMb = newIntConfigValue("player_InMemoryDriveSizeInMb", 400);


        mStreamingFutureBufferSizeSeconds = newIntConfigValue("playback_streamingLookAheadBufferSizeInSeconds_3", 180);
        mStreamingPastBufferSizeSeconds = newIntConfigValue("playback_streamingLookBehindBufferSizeInSeconds", 60);
        mVideoFragmentOverheadBytes = newIntConfigValue("playback_videoFragmentOverhead", 2200);
        mAudioFragmentOverheadBytes = newIntConfigValue("playback_audioFragmentOverhead", 1650);
        mSubtitleFragmentOverheadBytes = newIntConfigValue("playback_subtitleFragmentOverhead", 2000);
        mBandwidthAverageCount = newIntConfigValue("playback_bandwidthAverageCount", 6);
        mSaveStatusEveryXFragment = newIntConfigValue("playback_saveStatsInterval", 10);

        mRequiredCacheSizeForProgressivePlayback = newIntConfigValue("playback_requiredCacheSizeForPlaybackInSec", 10);

        mDiskSpaceOverheadMegs = newIntConfigValue("playback_diskSpaceOverheadMegs", 50);
        mConcurrentDownloadTaskNumberOfRequests = newIntConfigValue("download_concurrentDownloadTaskNumberOfRequests", 2);
        mNumberOfRetriesBeforeEndingProgressiveDownload = newIntConfigValue("download_numberOfRetriesBeforeFatalError", 30);
        mInitialBandwidthEstimateKbps = newIntConfigValue("playback_initialBandwidthEstimateKbps", 500);
        // Enum settings pass the enum class so the configured string can be mapped onto a
        // constant. The same pattern is used for the audio bitrate mode, retention policy,
        // heuristic algorithms and priority tier.
        mDownloadValidationMode = newEnumConfigValue("playback_downloadValidationMode", FragmentValidationMode.ITERATE_SAMPLES,
                FragmentValidationMode.class);

        // The TimeSpan.MAX_VALUE default applies until a millisecond value is configured under
        // this key.
        mDownloadFixedFragmentTimeout = newTimeConfigurationValue("playback_downloadSlowFragmentDownloadTimeoutMilliseconds", TimeSpan.MAX_VALUE, TimeUnit.MILLISECONDS);
        mStreamingMinFragmentTimeout = newTimeConfigurationValue("playback_streamingSlowFragmentDownloadTimeoutMilliseconds", TimeSpan.fromSeconds(4), TimeUnit.MILLISECONDS);
        mStreamingMaxFragmentTimeout = newTimeConfigurationValue("playback_streamingMaxFragmentTimeoutMilliseconds", TimeSpan.fromSeconds(30), TimeUnit.MILLISECONDS);
        mStreamingTimeoutScalingFactor = newFloatConfigValue("playback_streamingTimeoutScalingFactor", 0.15f);
        mStreamingAudioMaxTriesBeforeRemovingTimeout = newIntConfigValue("playback_fragmentDownloadTriesBeforeRemovingTimeout", 5);
        mLogFragmentInfoAfterTime = newTimeConfigurationValue("playback_logFragmentAtDownloadTimeSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);

        mStreamingRetryDelayBackoff = newTimeConfigurationValue("playback_retryDelayBackoffStreamingMilliseconds", TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);
        mDownloadRetryDelayBackoff = newTimeConfigurationValue("playback_retryDelayBackoffDownloadMilliseconds", TimeSpan.fromMilliseconds(1000), TimeUnit.MILLISECONDS);
        mMaximumRetryDelay = newTimeConfigurationValue("playback_maximumRetryDelaySeconds", TimeSpan.fromSeconds(30), TimeUnit.SECONDS);
        mPlayheadCorrectionThreshold = newTimeConfigurationValue("playback_playheadCorrectionThresholdMillis",
                TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);
        mIsFilebackedContentStoreMapNeeded = newBooleanConfigValue("playback_isFilebackedContentStoremMapNeeded", true);
        mIsInMemoryDriveEnabled = newBooleanConfigValue("player_IsInMemoryDriveEnabled_3", false);
        mUseDashFragmentParserForSmoothStreams = newBooleanConfigValue("playback_useDashFragmentParserForSmoothStreams", false);
        mIsMemoryBackedContentStoreEnabled = newBooleanConfigValue("playback_isMemoryBackedContentStoreEnabled", true);
        // Builds the default string for the maximum native allocation from a table of seven
        // profiles (HD, HD_HEVC, HD_AV1, HDR, HDR_AV1, UHD_HDR and UHD_HDR_AV1), each mapped to
        // 400 megabytes.
        final ThirdPartyConfigurationProfile configProfileMax = ThirdPartyConfigurationProfile.getInstance();
        final String configValueMax = WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                new ThirdPartyProfileConfigData[] {
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD, 400),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC, 400),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1, 400),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR, 400),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1, 400),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR, 400),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1, 400)});
        // Combines the key, the profile instance, the generated default string, a fallback of 0
        // and an integer result parser, then exposes the result through asConfigValue as an
        // ordinary Integer ConfigurationValue.
        mNativeMemoryAllocationMaxInMegabytes = new WhitelistBlacklistAvailabilityProfileConfig<Integer>(
                "playback_nativeMemoryAllocationMaxInMegabytes_3", configProfileMax, configValueMax, 0,
                ProfileConfigParser.IntProfileResultParser.getResultParser(), false).asConfigValue();
        // The minimum table lists the same seven profiles with 360 megabytes each. For every
        // listed profile the default minimum therefore stays below the default maximum of 400, and
        // retuning one table should keep that ordering.
        final ThirdPartyConfigurationProfile configProfileMin = ThirdPartyConfigurationProfile.getInstance();
        final String configValueMin = WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                new ThirdPartyProfileConfigData[] {
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD, 360),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC, 360),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1, 360),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR, 360),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1, 360),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR, 360),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1, 360)});
        // Built the same way as the maximum, with its own key and the 360-megabyte table.
        mNativeMemoryAllocationMinInMegabytes = new WhitelistBlacklistAvailabilityProfileConfig<Integer>(
                "playback_nativeMemoryAllocationMinInMegabytes_3", configProfileMin, configValueMin, 0,
                ProfileConfigParser.IntProfileResultParser.getResultParser(), false).asConfigValue();
        // A 10-megabyte fallback amount, followed by the reopen and fatal-on-failure flags, which
        // both default to false.
        mNativeMemoryAllocationRetryFallbackInMegabytes = newIntConfigValue("playback_nativeMemoryAllocationRetryFallbackInMegabytes_3", 10);
        mNativeMemoryAllocationReopenVramLibrary = newBooleanConfigValue("playback_nativeMemoryAllocationReopenVramLibrary", false);
        // Baseline flags 0x1 and spill 20 percent. These are the values the two heap getters
        // return whenever the experiment path does not pick a treatment value.
        mHeapAllocatorFlags = newIntConfigValue("playback_heapAllocatorFlags_3", 0x1);
        mHeapSpillRatioInPercents = newIntConfigValue("playback_heapSpillRatioInPercents_3", 20);
        mHeapFragmentationHeadroomInPercents = newIntConfigValue("playback_heapFragmentationHeadroomInPercents", 6);
        mShouldFatalOnNativeMemAllocFailures = newBooleanConfigValue("playback_shouldFatalOnNativeMemAllocFailures", false);

        // The VOD try count and timeout come first, then the live pair under its own keys.
        mManifestDownloadTries = newIntConfigValue("playback_manifestDownloadTries", 6);
        mLiveManifestDownloadTries = newIntConfigValue("playback_liveManifestDownloadTries", 30);
        mManifestDownloadTimeout = newTimeConfigurationValue("playback_manifestDownloadTimeoutMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
        mLiveManifestDownloadTimeout = newTimeConfigurationValue("playback_LivemanifestDownloadTimeoutMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
        mManifestDownloadAllowCompression = newBooleanConfigValue("playback_manifestDownloadAllowCompression", true);
        mManifestResponseCacheEnabled = newBooleanConfigValue("playback_manifestResponseCacheEnabled", true);
        mIsManifestRetryWithExponentialBackoffAllowed = newBooleanConfigValue("playback_isManifestRetryWithExponentialBackoffAllowed", true);
        // The backoff window is 100 to 3000 ms and the growth factor 2.0. Raising the minimum
        // above the maximum is not checked in this class.
        mManifestDownloadRetryMinBackoffMillis = newTimeConfigurationValue("playback_manifestDownloadRetryMinBackoffMillis", TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);
        mManifestDownloadRetryMaxBackoffMillis = newTimeConfigurationValue("playback_manifestDownloadRetryMaxBackoffMillis", TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS);
        mManifestDownloadRetryBackoffGrowthFactor = newFloatConfigValue("playback_manifestDownloadRetryBackoffGrowthFactor", 2.0f);
        mIsPlayerRestartForManifestDownloadFailureAllowed = newBooleanConfigValue("playback_isPlayerRestartForManifestDownloadFailureAllowed", true);

        mPsshFragmentDownloadTries = newIntConfigValue("playback_psshFragmentDownloadTries", 6);
        // The PSSH timeout also defaults to TimeSpan.MAX_VALUE, while its try count is 6, like VOD
        // manifests.
        mPsshFragmentDownloadTimeout = newTimeConfigurationValue("playback_psshFragmentDownloadTimeoutMillis", TimeSpan.MAX_VALUE, TimeUnit.MILLISECONDS);
        mPsshFragmentResponseCacheEnabled = newBooleanConfigValue("playback_psshFragmentResponseCacheEnabled", true);

        mDashParserFlags = newIntConfigValue("playback_dashParserFlags", 0);
        mShouldSupportSignedCompositionTimeOffset = newBooleanConfigValue("playback_shouldSupportSignedCompositionTimeOffset", false);

        mFragmentRepairEnabledOnWAN = newBooleanConfigValue("playback_fragmentRepairEnabledOnWAN", true);
        mIsHttpsFallbackAllowed = newBooleanConfigValue("playback_isHttpsFallbackAllowed", true);

        mSubtitleLeadTime = newTimeConfigurationValue("live_subtitleLeadTime", TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);

        mEncodedDashManifest = newBooleanConfigValue("playback_requestEncodedDashManifest", false);
        mReportInvalidResolutionSwitch = newBooleanConfigValue("qos_ReportInvalidResolutionSwitch", true);

        // In seconds, 10 by default. The bidirectional variant stays off unless configured.
        mDashAudioVideoDownloadSynchronizationThreshold = newTimeConfigurationValue("playback_dashAudioVideoDownloadSynchronizationThreshold",
                TimeSpan.fromSeconds(10), TimeUnit.SECONDS);
        mIsBidirectionalAudioVideoSynchronizationEnabled = newBooleanConfigValue("playback_isBidirectionalAudioVideoSynchronizationEnabled", false);

        // The fixed-bitrate DASH download timeout is 120 seconds, while stopping the downloader
        // waits 300 ms by default.
        mDashFixedBitrateDownloadTimeout = newTimeConfigurationValue("playback_dashFixedBitrateDownloadTimeout", TimeSpan.fromSeconds(120),
                TimeUnit.SECONDS);

        mStopDashDownloaderTimeout = newTimeConfigurationValue("playback_stopDashDownloaderTimeout", TimeSpan.fromMilliseconds(300), TimeUnit.MILLISECONDS);

        mShouldSelectLowerAudioBitrates = newBooleanConfigValue("playback_useLowerAudioBitrates", false);
        // Defaults to AUDIO_FORMAT_BASED. The fixed static bitrate assigned next defaults to 0.
        mStartAudioBitrateSelectionMode = newEnumConfigValue("playback_audioStartBitrateSelectionMode",
                StartAudioBitrateSelectionMode.AUDIO_FORMAT_BASED, StartAudioBitrateSelectionMode.class);
        mFixedStaticAudioBitrate = newIntConfigValue("playback_fixedStaticAudioStartBitrate", 0);
        mMemstoreReservedMemoryInMegaBytes = newIntConfigValue("playback_memstoreReservedMemoryInMegaBytes", 10);
        mAudioAdaptationSetSwitchingEnabled = newBooleanConfigValue("playback_audioAdaptationSetSwitchingEnabled", true);
        mHeuristicsDownloadControlsEnabled = newBooleanConfigValue("playback_heuristicsDownloadControlsEnabled", true);
        mMaxAuxiliaryConcurrentRequests = newIntConfigValue("auxiliaryDownload_maxAuxiliaryConcurrentRequests", 1);
        mMaxAuxiliaryRequestsCancellation = newIntConfigValue("auxiliaryDownload_maxAuxiliaryRequestsCancellation", 3);
        mMinBandwidthToStartAuxiliaryDownloadKbps = newIntConfigValue("auxiliaryDownload_minBandwidthToStartAuxiliaryDownloadKbps", 800);
        mMinBandwidthToMaintainAuxiliaryDownloadKbps = newIntConfigValue("auxiliaryDownload_minBandwidthToMaintainAuxiliaryDownloadKbps", 0);
        mMinBufferFullnessToStartAuxiliaryDownloadSeconds = newIntConfigValue("auxiliaryDownload_minBufferFullnessToStartAuxiliaryDownloadSeconds", 40);
        mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds = newIntConfigValue("auxiliaryDownload_minBufferFullnessToMaintainAuxiliaryDownloadSeconds", 20);
        // Plain string default "LEGACY". A configured value is passed through unchanged.
        mAudioAdaptationSetSelectionMode = newStringConfigValue("audioSelection_audioAdaptationSetSelectionMode", "LEGACY");
        mUseDynamicFrontBufferForLiveStreaming = newBooleanConfigValue("playback_useDynamicFrontBufferForLiveStreaming", true);
        mIsLiveRetentionPolicyConfigEnabled = newBooleanConfigValue("playback_isLiveRetentionPolicyConfigEnabled_1", false);
        // The policy enum defaults to ASCENDING_LIVE_EDGE_SLIDING_WINDOW, while the enable flag
        // assigned just before it is false by default.
        mLiveRetentionPolicy = newEnumConfigValue("playback_liveRetentionPolicy", LiveRetentionPolicy.ASCENDING_LIVE_EDGE_SLIDING_WINDOW, LiveRetentionPolicy.class);
        mIsLiveRetentionPolicyDebugLogEnabled = newBooleanConfigValue("playback_isLiveRetentionPolicyDebugLogEnabled", true);
        mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming = newBooleanConfigValue("live_deleteBaselineAfterDownloadingUpgradeInLiveStreaming", true);
        mSingleFragmentContentStoreConsumptionHeadPadding = newIntConfigValue("live_singleFragmentContentStoreConsumptionHeadPadding", 1);

        mContentDebugInfoEnabled = newBooleanConfigValue("playback_contentDebugInfoEnabled", true);
        mDetailedContentDebugInfoEnabled = newBooleanConfigValue("playback_detailedContentDebugInfoEnabled", false);
        mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback =
                newBooleanConfigValue("playback_enableFragmentBasedAudioStreamSelectionForProgressivePlayback", true);
        mManifestValidationEnabled = newBooleanConfigValue("playback_manifestValidationEnabled", true);

        mConsumeExactAudioFragment = newBooleanConfigValue("playback_consumeExactAudioFragment", true);

        mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled = newBooleanConfigValue("playback_periodicManifestRefreshForLegacyLiveStreamsEnabled", false);
        mMinUpdatePeriodToEnableManifestRefreshThresholdMillis = newIntConfigValue("playback_minUpdatePeriodToEnableManifestRefreshThresholdMillis", 20000);

        mIsFailoverManagerBasedCDNSwitchingEnabled = newBooleanConfigValue("playback_isFailoverManagerBasedCDNSwitchingEnabled_2", false);
        mIsOffsetForFragmentGapOrOverlapEnabled = newBooleanConfigValue("playback_isOffsetForFragmentGapOrOverlapEnabled", true);
        mFragmentGapOrOverlapThresholdMillis = newTimeConfigurationValue("playback_fragmentGapOrOverlapThresholdMillis", TimeSpan.fromMilliseconds(1),
                TimeUnit.MILLISECONDS);
        mFragmentGapOrOverlapReportingThresholdMillis = newTimeConfigurationValue("playback_fragmentGapOrOverlapReportingThresholdMillis",
                TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);
        mIsAdAudioFragmentRoundingFixEnabled = newBooleanConfigValue("playback_isAdAudioFragmentRoundingFixEnabled", false);
        mForceSnipOverlappedFragments = newBooleanConfigValue("playback_forceSnipOverlappedFragments", true);

        mAddFragmentUrlToSampleHolder = newBooleanConfigValue("playback_addFragmentUrlToSampleHolder", false);

        mIsFailoverManagerBasedCDNSwitchingEnabledTNF
                = newBooleanConfigValue("playback_isFailoverManagerBasedCDNSwitchingEnabled_TNF", true);
        // Constructed explicitly instead of through a base-class helper. It uses the SERVER config
        // editor from the ConfigRegistry singleton, FailoverMap.class and a FailoverMap.Parser to
        // turn the stored JSON into a FailoverMap.
        mFailoverMap = new JacksonJsonConfigurationValue<FailoverMap>(
                "playback_failoverMap_2", FailoverMap.DEFAULT_INSTANCE, FailoverMap.class,
                ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.SERVER),
                new FailoverMap.Parser());

        mSingleFileReadyToWatchDeltaPercentage = newIntConfigValue("playback_singleFileReadyToWatchDeltaPercentage", 0);
        mSkipAudioQualityChangeUpdates = newBooleanConfigValue("playback_skipAudioQualityChangeUpdates", false);
        // Thread count for manifest refresh, 2 by default, read through getManifestRefreshThreads.
        mManifestRefreshThreads = newIntConfigValue("playback.contentsession.manifestRefreshThreads", 2);
        mValidateProtectionHeaderBeforeUsing = newBooleanConfigValue("playback_validateProtectionHeaderBeforeUsing", true);
        mShouldFetchVodPsshFromInitFragment = newBooleanConfigValue("streaming_shouldFetchVodPsshFromInitFragment", false);

        mShouldUseLegacyPerformanceMonitorVOD = newBooleanConfigValue("playback_useLegacyPerformanceMonitorVOD", true);
        mShouldUseLegacyPerformanceMonitorLive = newBooleanConfigValue("playback_useLegacyPerformanceMonitorLive", false);

        mShouldUseManifestContentStore = newBooleanConfigValue("playback_useManifestContentStore", true);
        mUseMultiPeriodForSegmentTemplateBasedManifest = newBooleanConfigValue("playback_useMultiPeriodForSegmentTemplateBasedManifest", true);
        // Language default for multi-period manifests. The key uses a different prefix from the
        // neighbouring playback_ keys, so search for it by its full name.
        mDefaultAudioLanguageMultiPeriod = newStringConfigValue("default_audioLanguageForMultiperiod", "eng");
        mShouldValidateMinimalStreamCountPerPeriod = newBooleanConfigValue("playback_shouldValidateMinimalStreamCountPerPeriod", true);
        mCorrectAudioStreamBoundaries = newBooleanConfigValue("playback_correctAudioStreamBoundaries", true);
        mShouldUseNativeMemoryForManifest = newBooleanConfigValue("playback_shouldUseNativeMemoryForManifest", true);
        mShouldRequestSegmentListManifest = newBooleanConfigValue("playback_shouldRequestSegmentListManifest", false);

        // VOD uses MAGNITUDE by default and live uses SHORT_BUFFER, each under its own key.
        mHeuristicAlgorithmVOD = newEnumConfigValue("playback_heuristicAlgorithmVOD", HeuristicAlgorithm.MAGNITUDE,
                HeuristicAlgorithm.class);

        mHeuristicAlgorithmLive = newEnumConfigValue("playback_heuristicAlgorithmLive", HeuristicAlgorithm.SHORT_BUFFER,
                HeuristicAlgorithm.class);

        mMidstreamSwitchingEnabled = newBooleanConfigValue("playback_midstreamSwitchingEnabled", false);

        mLiveCacheBufferLookAhead = newTimeConfigurationValue("liveCache_bufferLookAheadSeconds", TimeSpan.fromSeconds(10),
                TimeUnit.SECONDS);
        mLiveCacheBufferLookBehind = newTimeConfigurationValue("liveCache_bufferLookBehindSeconds", TimeSpan.fromSeconds(10),
                TimeUnit.SECONDS);
        mLiveCacheTickerInterval = newTimeConfigurationValue("liveCache_tickerIntervalMillis", TimeSpan.fromMilliseconds(100),
                TimeUnit.MILLISECONDS);
        // Live cache requests go to PriorityTier.SECONDARY unless configured otherwise.
        mLiveCacheRequestPriorityTier = newEnumConfigValue("liveCache_requestPriorityTier", PriorityTier.SECONDARY,
                PriorityTier.class);

        mUseOptimizedCleaningOutOfWindowFragments = newBooleanConfigValue("playback_useOptimizedCleaningOutOfWindowFragments", true);
        mShouldCleanOutOfWindowFragmentsBeforeDownload = newBooleanConfigValue("playback_shouldCleanOutOfWindowFragmentsBeforeDownload", true);

        mShouldUseURIBasedBaseURLResolution = newBooleanConfigValue("playback_shouldUseURIBasedBaseURLResolution", true);

        mShouldUseHierarchicalBaseURLResolver = newBooleanConfigValue("playback_shouldUseHierarchicalBaseURLResolver", false);

        // This boolean alone passes ConfigType.SERVER explicitly. Every other boolean in this
        // constructor uses the two-argument helper.
        mShouldGetDurationToCacheFromHeuristics = newBooleanConfigValue("playback_shouldGetDurationToCacheFromHeuristics", true, ConfigType.SERVER);
        // Whisper cache duration, 8 seconds by default, used by
        // getRequiredCacheSizeForWhisperCache when heuristics give no value.
        mCacheDurationForWhisperCache = newTimeConfigurationValue("cache_durationToCacheSeconds", TimeSpan.fromSeconds(8),
                TimeUnit.SECONDS);

        mReportingCadenceForFragmentDiagnostics = newIntConfigValue("playback_reportingCadenceForFragmentDiagnostics", 30);
        mShouldListenForPrimaryDownloadEvents = newBooleanConfigValue("playback_downloadAvailability_shouldListenForPrimaryDownloadEvents", true);
        mShouldNotifyHeuristicsOnDownloaderStateChange = newBooleanConfigValue("playback_shouldNotifyHeuristicsOnDownloaderStateChange", true);

        // The experiment gate and its per-treatment values start equal to the baseline (flags 0x1,
        // spill 20). Enabling the gate alone therefore changes nothing until the T1 to T3 keys are
        // set.
        mHeapAllocatorWeblabEnabled = newBooleanConfigValue("playback_heapAllocatorWeblabEnabled", false);
        mHeapAllocatorFlagsT1 = newIntConfigValue("playback_HeapAllocatorFlags_T1", 0x1);
        mHeapAllocatorFlagsT2 = newIntConfigValue("playback_HeapAllocatorFlags_T2", 0x1);
        mHeapAllocatorFlagsT3 = newIntConfigValue("playback_HeapAllocatorFlags_T3", 0x1);
        mHeapSpillRatioInPercentsT1 = newIntConfigValue("playback_heapSpillRatioInPercents_T1", 20);
        mHeapSpillRatioInPercentsT2 = newIntConfigValue("playback_heapSpillRatioInPercents_T2", 20);
        mHeapSpillRatioInPercentsT3 = newIntConfigValue("playback_heapSpillRatioInPercents_T3", 20);

        mShouldPersistCdnManifestRedirects = newBooleanConfigValue("playback_shouldPersistCdnManifestRedirects", false);
        mShouldAllowCdnFragmentRedirects = newBooleanConfigValue("playback_shouldAllowCdnFragmentRedirects", true);
        // The URL override is disabled by default. The value assigned next is paired with this
        // flag.
        mIsManifestUrlOverrideEnabled = newBooleanConfigValue("playback_isManifestUrlOverrideEnabled", false);
        mManifestUrlOverrideValue = newStringConfigValue("playback_manifestUrlOverrideValue", "https://stream-origin.example/v1/dash/000000000000/sampleOrigin/sample_stream.mpd");
        // The default set holds the names of two ContentError constants. Because entries are
        // stored by name, renaming either constant changes the default strings, and configured
        // strings must use the same exact names, separated by semicolons.
        mMalformedManifestOriginFailoverAllowList =
                newSemicolonDelimitedStringSetConfigurationValue("playback_malformedManifestOriginFailoverAllowList",
                        new String[] {
                                ContentException.ContentError.LIVE_STALE_MANIFEST.name(),
                                ContentException.ContentError.MANIFEST_TIMELINE_GAP.name()});
        mIsStaleManifestSimulationEnabled = newBooleanConfigValue("playback_isStaleManifestSimulationEnabled", false);
    }

    /**
     * The plain getters below return the current value through getValue on each call, with no
     * caching in this class.
     */
    public int getBandwidthAverageCount() {
        return mBandwidthAverageCount.getValue();
    }

    public int getConcurrentDownloadTaskNumberOfRequests() {
        return mConcurrentDownloadTaskNumberOfRequests.getValue();
    }

    public int getDashParserFlags() {
        return mDashParserFlags.getValue();
    }

    public int getDiskSpaceOverheadMegs() {
        return mDiskSpaceOverheadMegs.getValue();
    }

    public int getFixedStaticAudioBitrate() {
        return mFixedStaticAudioBitrate.getValue();
    }

    /**
     * Returns the heap allocator flags, preferring a per-treatment value when the experiment gate
     * is on. For example, with the gate on and the current treatment's ordinal 2, it logs and
     * returns mHeapAllocatorFlagsT2, 0x1 by default. With the gate off, it returns
     * mHeapAllocatorFlags.
     */
    public int getHeapAllocatorFlags() {
        // Read up front so that the disabled gate, a missing experiment entry, control and
        // unexpected treatments all share the single return at the end.
        int defaultFlag = mHeapAllocatorFlags.getValue();

        // Only when the gate is true is the experiment map consulted at all.
        if (mHeapAllocatorWeblabEnabled.getValue()) {
            final MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP
                            .get("AIVPLAYERS_327614");
            // A null lookup result skips the switch and falls through to the baseline.
            if (weblab != null) {
                // Treatment ordinal 0 is control, 1 to 3 are T1 to T3.
                final int treatment = weblab.getCurrentTreatment().ordinal();
                // The ordinal depends on the declaration order of the treatment enum, so
                // reordering its constants would change which value is chosen here.
                switch(treatment) {
                    case 1:
                        final int heapFlagforT1 = mHeapAllocatorFlagsT1.getValue();
                        DLog.logf("Using heap flags %s for weblab T1 treatment", heapFlagforT1);
                        return heapFlagforT1;
                    case 2:
                        final int heapFlagforT2 = mHeapAllocatorFlagsT2.getValue();
                        DLog.logf("Using heap flags %s for weblab T2 treatment", heapFlagforT2);
                        return heapFlagforT2;
                    case 3:
                        final int heapFlagforT3 = mHeapAllocatorFlagsT3.getValue();
                        DLog.logf("Using heap flags %s for weblab T3 treatment", heapFlagforT3);
                        return heapFlagforT3;
                    // Control only logs and breaks, leaving the baseline flags as the result.
                    case 0:
                        DLog.logf("using default heap flags %s as weblab is Control treatment", defaultFlag);
                        break;
                    // Any other ordinal, such as 4, logs a warning naming the treatment and also
                    // returns the baseline.
                    default:
                        DLog.warnf("Invalid treatment: %s", weblab.getCurrentTreatment());
                        break;
                }
            }
        }

        return defaultFlag;
    }

    public int getHeapFragmentationHeadroomInPercents() {
        return mHeapFragmentationHeadroomInPercents.getValue();
    }

    /**
     * Mirrors getHeapAllocatorFlags with the same experiment key and the same ordinal mapping, but
     * returns spill ratios. Both switches must be changed together to keep the two settings on the
     * same treatment. With the gate on and treatment ordinal 3, it returns
     * mHeapSpillRatioInPercentsT3, 20 by default.
     */
    public int getHeapSpillRatioInPercents() {
        // The baseline spill ratio is the result for the disabled gate, a missing experiment,
        // control and unknown ordinals.
        int defaultSpillRatio = mHeapSpillRatioInPercents.getValue();

        if (mHeapAllocatorWeblabEnabled.getValue()) {
            final MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP
                    .get("AIVPLAYERS_327614");
            if (weblab != null) {
                // Treatment ordinal 0 is control, 1 to 3 are T1 to T3.
                final int treatment = weblab.getCurrentTreatment().ordinal();
                // Ordinals 1 to 3 return early with their treatment value. Ordinal 0 and anything
                // else break out to the final return.
                switch (treatment) {
                    case 1:
                        final int spillRatioforT1 = mHeapSpillRatioInPercentsT1.getValue();
                        DLog.logf("Using heap spill ratio %s for weblab T1 treatment", spillRatioforT1);
                        return spillRatioforT1;
                    case 2:
                        final int spillRatioforT2 = mHeapSpillRatioInPercentsT2.getValue();
                        DLog.logf("Using heap spill ratio %s for weblab T2 treatment", spillRatioforT2);
                        return spillRatioforT2;
                    case 3:
                        final int spillRatioforT3 = mHeapSpillRatioInPercentsT3.getValue();
                        DLog.logf("Using heap spill ratio %s for weblab T3 treatment", spillRatioforT3);
                        return spillRatioforT3;
                    case 0:
                        DLog.logf("using default heap spill ratio %s as weblab is Control treatment", defaultSpillRatio);
                        break;
                    default:
                        DLog.warnf("Invalid treatment: %s", weblab.getCurrentTreatment());
                        break;
                }
            }
        }

        return defaultSpillRatio;
    }

    public int getInMemoryDriveSizeInMb() {
        return mInMemoryDriveSizeInMb.getValue();
    }

    public int getInitalBandwidthEstimateKbps() {
        return mInitialBandwidthEstimateKbps.getValue();
    }

    public boolean getIsFilebackedContentStoreMapNeeded() {
        return mIsFilebackedContentStoreMapNeeded.getValue();
    }

    /**
     * Exposes the manifest retry growth factor, 2.0 by default.
     */
    public float getManifestDownloadRetryBackoffGrowthFactor() {
        return mManifestDownloadRetryBackoffGrowthFactor.getValue();
    }

    public int getManifestRefreshThreads() {
        return mManifestRefreshThreads.getValue();
    }

    public int getMaxAuxiliaryConcurrentRequests() {
        return mMaxAuxiliaryConcurrentRequests.getValue();
    }

    public int getMaxAuxiliaryRequestsCancellation() {
        return mMaxAuxiliaryRequestsCancellation.getValue();
    }

    public int getMaxVideoBitrateWhenBufferEmpty() {
        return mMaxVideoBitrateWhenBufferEmpty.getValue();
    }

    public int getMaximumSampleSizeInBytes() {
        return mMaximumSampleSizeBytes.getValue();
    }

    public int getMemstoreReservedMemoryInMegaBytes() {
        return mMemstoreReservedMemoryInMegaBytes.getValue();
    }

    public int getMinBandwidthToMaintainAuxiliaryDownloadKbps() {
        return mMinBandwidthToMaintainAuxiliaryDownloadKbps.getValue();
    }

    public int getMinBandwidthToStartAuxiliaryDownloadKbps() {
        return mMinBandwidthToStartAuxiliaryDownloadKbps.getValue();
    }

    public int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds.getValue();
    }

    public int getMinBufferFullnessToStartAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToStartAuxiliaryDownloadSeconds.getValue();
    }

    public int getMinUpdatePeriodToEnableManifestRefreshThresholdMillis() {
        return mMinUpdatePeriodToEnableManifestRefreshThresholdMillis.getValue();
    }

    public boolean getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled() {
        return mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled.getValue();
    }

    /**
     * Returns the value built from the profile tables in the constructor, 400 for each listed
     * profile unless configured otherwise.
     */
    public int getNativeMemoryAllocationMaxInMegabytes() {
        return mNativeMemoryAllocationMaxInMegabytes.getValue();
    }

    public int getNativeMemoryAllocationMinInMegabytes() {
        return mNativeMemoryAllocationMinInMegabytes.getValue();
    }

    public int getNativeMemoryAllocationRetryFallbackInMegabytes() {
        return mNativeMemoryAllocationRetryFallbackInMegabytes.getValue();
    }

    public int getNumberOfPsshFragmentDownloadTries() {
        return mPsshFragmentDownloadTries.getValue();
    }

    public int getNumberOfRetriesBeforeEndingProgressiveDownload() {
        return mNumberOfRetriesBeforeEndingProgressiveDownload.getValue();
    }

    public int getReportingCadenceForFragmentDiagnostics() {
        return mReportingCadenceForFragmentDiagnostics.getValue();
    }

    /**
     * Converts the stored integer seconds into a TimeSpan on each call. With the default 10, this
     * returns a 10-second span, and a configured 0 gives a zero-length span.
     */
    public TimeSpan getRequiredCacheSizeForProgressivePlayback() {
        return TimeSpan.fromSeconds(mRequiredCacheSizeForProgressivePlayback.getValue());
    }

    /**
     * Both the Heuristics argument and its playback config must be non-null for the heuristics
     * value to be used. For example, if that config reports 12 seconds, the result is 12 seconds
     * even though the local default is 8. A null argument returns mCacheRequiredForResume.
     */
    public TimeSpan getRequiredCacheSizeForResume(final Heuristics heuristics) {
        if (heuristics != null
                && heuristics.getHeuristicsPlaybackConfig() != null) {
            return TimeSpan.fromSeconds(heuristics.getHeuristicsPlaybackConfig().getBufferFullnessForPlaybackResumeSeconds());
        }
        return mCacheRequiredForResume.getValue();
    }

    /**
     * The same null-check pattern as the resume getter, using the heuristics playback-start
     * fullness. Without heuristics, it returns the local 6-second default.
     */
    public TimeSpan getRequiredCacheSizeForStreamingPlayback(final Heuristics heuristics) {
        if (heuristics != null
                && heuristics.getHeuristicsPlaybackConfig() != null) {
            return TimeSpan.fromSeconds(heuristics.getHeuristicsPlaybackConfig().getBufferFullnessForPlaybackStartSeconds());
        }
        return mCacheRequiredForStreamingPlayback.getValue();
    }

    /**
     * Uses the heuristics whisper-cache length when available and otherwise
     * mCacheDurationForWhisperCache, 8 seconds by default.
     */
    public TimeSpan getRequiredCacheSizeForWhisperCache(final Heuristics heuristics) {
        if (heuristics != null
                && heuristics.getHeuristicsPlaybackConfig() != null) {
            return TimeSpan.fromSeconds(heuristics.getHeuristicsPlaybackConfig().getBufferLengthForWhisperCacheSeconds());
        }
        return mCacheDurationForWhisperCache.getValue();
    }

    public int getSaveStatusInterval() {
        return mSaveStatusEveryXFragment.getValue();
    }

    public int getSingleFileReadyToWatchDeltaPercentage() {
        return mSingleFileReadyToWatchDeltaPercentage.getValue();
    }

    public int getSingleFragmentContentStoreConsumptionHeadPadding() {
        return mSingleFragmentContentStoreConsumptionHeadPadding.getValue();
    }


    public int getStreamingAudioMaxTriesBeforeRemovingTimeout() {
        return mStreamingAudioMaxTriesBeforeRemovingTimeout.getValue();
    }

    /**
     * Returns whole seconds rather than a TimeSpan. A non-null heuristics config replaces the
     * local 180-second default entirely, with no minimum or maximum applied here.
     */
    public int getStreamingFutureBufferSizeSeconds(final Heuristics heuristics) {
        if (heuristics != null
                && heuristics.getHeuristicsPlaybackConfig() != null) {
            return heuristics.getHeuristicsPlaybackConfig().getForwardBufferLengthSeconds();
        }
        return mStreamingFutureBufferSizeSeconds.getValue();
    }

    /**
     * Same pattern for the backward buffer, with a local fallback of 60 seconds.
     */
    public int getStreamingPastBufferSizeSeconds(final Heuristics heuristics) {
        if (heuristics != null
                && heuristics.getHeuristicsPlaybackConfig() != null) {
            return heuristics.getHeuristicsPlaybackConfig().getBackwardBufferLengthSeconds();
        }
        return mStreamingPastBufferSizeSeconds.getValue();
    }

    public TimeSpan getStreamingRetryDelayBackoff() {
        return mStreamingRetryDelayBackoff.getValue();
    }

    public float getStreamingTimeoutScalingFactor() {
        return mStreamingTimeoutScalingFactor.getValue();
    }

    public boolean isPlayerRestartForManifestDownloadFailureAllowed() {
        return mIsPlayerRestartForManifestDownloadFailureAllowed.getValue();
    }

    /**
     * Ad content always yields false, whatever the config says. For non-ad content, the result is
     * the configured flag, true by default.
     */
    public boolean shouldConsumeExactAudioFragment(final boolean isAdContent) {
        return !isAdContent && mConsumeExactAudioFragment.getValue();
    }

    /**
     * Defines if a lower audio bitrate should be selected.
     *
     * @return true if a lower audio bitrate should be selected, false otherwise.
     */
    public boolean shouldSelectLowerAudioBitrates() {
        return mShouldSelectLowerAudioBitrates.getValue();
    }

    /**
     * Because && binds tighter than ||, exactly one of the two flags decides the result. With
     * defaults, isLive true gives false (live flag off) and isLive false gives true (VOD flag on).
     */
    public boolean shouldUseLegacyPerformanceMonitor(final boolean isLive) {
        return isLive && mShouldUseLegacyPerformanceMonitorLive.getValue() ||
                !isLive && mShouldUseLegacyPerformanceMonitorVOD.getValue();
    }

    public boolean shouldUseManifestContentStore() {
        return mShouldUseManifestContentStore.getValue();
    }
}
