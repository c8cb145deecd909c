/*
 * Holds the playback defaults for the whole process as one eagerly created instance, published
 * through the static INSTANCE field. The private constructor first builds two immutable lookup
 * tables: DRM mime type to crypto scheme UUIDs, and lowercase four-character codec code to Android
 * MediaFormat mime types. It then registers a long series of named configuration values, each with
 * a key and a default, through factory methods inherited from MediaConfigBase. Each getter calls
 * getValue on every call instead of caching, so it returns whatever the configuration value holds
 * at that moment. The two lookup methods return an empty list, never null, for schemes or codes
 * with no entry.
 */
package com.amazon.avod.media.playback;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import android.media.MediaFormat;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.DashConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * This is a singleton class that contains default configuration values to be used by MediaPlayer objects.
 */
public class MediaDefaultConfiguration extends MediaConfigBase {
    /**
     * Taken from DashConfig.getInstance when the field initializer runs, which in Java happens
     * before the constructor body, so it is already set when the constructor starts.
     */
    public final DashConfig mDashConfig = DashConfig.getInstance();
    /**
     * The default, Long.MIN_VALUE, is no larger than any long, so any firmware version number
     * satisfies it when it is compared as a lower bound.
     */
    public final ConfigurationValue<Long> mMinimumFirmwareVersionNumEnableHEVC;
    public final ConfigurationValue<Boolean> mIsWidevineFieldProvisioningEnabled;
    public final ConfigurationValue<Boolean> mIsDisplaySecurityFlagEvaluationEnabled;
    public final ConfigurationValue<Boolean> mIsMediaDrmHdcpLevelEvaluationEnabled;
    public final ConfigurationValue<Boolean> mIsNonBlockingAudioRenderingEnabled;
    public final ConfigurationValue<Boolean> mIsAudioTrackLatencyComputationEnabled;
    public final ConfigurationValue<Boolean> mIsAudioTrackLatencyComputationInPassthroughEnabled;
    /**
     * A time value paired with a unit, unlike the plain ConfigurationValue fields; its default is
     * 500 ms in milliseconds.
     */
    public final TimeConfigurationValue mMinAudioTrackLatencySampleInterval;
    public final ConfigurationValue<Boolean> mIsAudioTimestampApiEnabled;
    public final ConfigurationValue<Boolean> mIsAdjustedTimeFrameReleaseEnabled;
    public final ConfigurationValue<Boolean> mIsAudioStallingOptimizationEnabled;
    public final ConfigurationValue<Boolean> mNewGetBufferApiEnabled;
    /**
     * These fields are public final, so the reference to each configuration value is fixed once
     * the constructor assigns it. The value it holds can still change, as the updateValue call in
     * the setter at the end shows.
     */
    public final ConfigurationValue<Integer> mMaxConcurrentSampleCount;
    public final ConfigurationValue<Integer> mTickIntervalMillis;
    public final ConfigurationValue<Boolean> mShouldValidateVideoDecodingCadence;
    public final ConfigurationValue<Long> mVideoDecodingCadenceThresholdInMillis;
    public final ConfigurationValue<Long> mVideoDecodingCadenceLoggingThresholdInMillis;
    public final ConfigurationValue<Integer> mAsyncWatchdogTickIntervalMillis;
    public final ConfigurationValue<Integer> mAudioTrackBufferMultiplicationFactor;
    public final ConfigurationValue<Long> mPassThroughAudioTrackTrackBufferSizeUs;
    public final ConfigurationValue<Long> mTunnelModeAudioTrackTrackBufferSizeUs;
    public final ConfigurationValue<Long> mAudioTrackBufferMinSizeUs;
    public final ConfigurationValue<Long> mAudioTrackBufferMaxSizeUs;
    public final ConfigurationValue<Boolean> mWaitForAudioStartupEnabled;
    public final TimeConfigurationValue mAvSyncRenderThresholdV21;
    public final ConfigurationValue<Boolean> mIsHDMIAudioPassthroughEnabled;
    public final ConfigurationValue<Boolean> mIsOpticalAudioPassthroughEnabled;
    public final ConfigurationValue<List<String>> mDefaultSupportedAudioCodecs;
    public final ConfigurationValue<List<String>> mMediaCodecSupportedAudioCodecs;
    public final ConfigurationValue<Boolean> mOverrideHDRDeviceCapability;
    public final ConfigurationValue<List<String>> mHdrSupportFeatureNames;
    public final ConfigurationValue<Boolean> mIsSamsungSmartFittingEnabled;
    public final ConfigurationValue<Boolean> mIsHdr10Supported;
    public final ConfigurationValue<Boolean> mIsDolbyVisionHdrSupported;
    public final ConfigurationValue<Boolean> mWidevineMultiKeyDecryptionEnabled;
    public final ConfigurationValue<Long> mSanityEvaluationTimeoutMillis;
    public final ConfigurationValue<Boolean> mShouldReportAVSyncStats;
    /**
     * The key names microseconds and the unit is MICROSECONDS, while the default is built as 100
     * ms. That default is 100,000 in the microsecond unit.
     */
    public final TimeConfigurationValue mAVSyncThreshold;
    public final ConfigurationValue<Boolean> mIsTunnelModeNewWriteAPIForAudioBufferEnabled;
    public final ConfigurationValue<Boolean> mIsTunnelModeNonBlockingAudioRenderingEnabled;
    public final ConfigurationValue<Float> mTunnelModeAudioTrackSizeScaleFactor;
    public final ConfigurationValue<Boolean> mIsMediaCodecZeroMemCopyMediaSourceEnabled;
    /**
     * Default of 30 seconds, with the unit given as SECONDS to match the seconds in its key.
     */
    public final TimeConfigurationValue mBufferedTimeThrottle;
    public final ConfigurationValue<Boolean> mIsOmxIlZeroMemCopyEnabled;
    public final ConfigurationValue<Boolean> mIsMemStoreBasedRendererZeroMemCopyAllowed;
    public final ConfigurationValue<Boolean> mShouldFlushBeforeAudioTrackStop;
    public final ConfigurationValue<Boolean> mShouldRetryOnAudioTrackCreationFailure;
    public final ConfigurationValue<Integer> mNumTriesForAudioTrackCreationFailure;
    public final TimeConfigurationValue mBackoffTimeForRetriesOnAudioTrackCreationFailure;
    public final ConfigurationValue<Boolean> mIsAsynchronousModeEnabled;
    public final ConfigurationValue<Integer> mAsyncTaskRetryIntervalMillis;
    public final ConfigurationValue<Integer> mAsyncBlockingQueueSize;
    public final TimeConfigurationValue mAsyncBlockingQueuePollTimeout;
    public final ConfigurationValue<Boolean> mIsDynamicVideoSurfaceResizeEnabled;
    public final ConfigurationValue<Boolean> mIsFrameDropSimulationEnabled;
    public final ConfigurationValue<Integer> mNumSimulatedFrameDrops;
    public final ConfigurationValue<Boolean> mAreTunnelModePipelineStatsEnabled;
    public final ConfigurationValue<Boolean> mIsHEAACV2EvaluationEnabled;
    public final ConfigurationValue<Boolean> mIsVideoSurfaceHotSwapSupported;
    public final ConfigurationValue<Boolean> mIsDummySurfaceEnabled;
    public final ConfigurationValue<Boolean> mIsBackgroundAudioPlaybackSupported;
    public final ConfigurationValue<Integer> mMinCompressionRatioAVC;
    public final ConfigurationValue<Integer> mMinCompressionRatioHEVC;
    public final ConfigurationValue<Integer> mMinCompressionRatioAV1;
    public final ConfigurationValue<Boolean> mIsDolbyOverBluetoothAudioOutputSupported;
    public final ConfigurationValue<Boolean> mIsMediaCodecRecoveryEnabled;
    public final ConfigurationValue<Boolean> mUseBackgroundThreadForSurfaceCallbacks;
    public final ConfigurationValue<Boolean> mIsAtmosDeviceDetectionEnabled;
    public final ConfigurationValue<Boolean> mIsAtmosDeviceDetectionWeblabEnabled;
    public final ConfigurationValue<Boolean> mIsMediaClockInterpolationEnabled;
    public final ConfigurationValue<Boolean> mShouldCountOverlappedSampleToFrameDrop;
    public final ConfigurationValue<Boolean> mShouldAlwaysPauseMediaClock;
    
    /**
     * Crypto scheme UUIDs keyed by DRM mime type.
     */
    public final Map<String, ImmutableList<UUID>> mCryptoSchemes;
    /**
     * Every key is lowercase, and getMimeTypesByFourCC lowercases its argument before lookup, so a
     * key added here with any uppercase letter could never be matched.
     */
    public final Map<String, ImmutableList<String>> mMimeTypeByFourCC;

    /**
     * Unboxes the Integer returned by getValue; if the configuration value ever held null, the
     * unboxing would throw NullPointerException. The same applies to every primitive getter below.
     */
    public int getAsyncBlockingQueueSize() {
        return mAsyncBlockingQueueSize.getValue();
    }

    public int getAsyncTaskRetryIntervalMillis() {
        return mAsyncTaskRetryIntervalMillis.getValue();
    }

    public int getAsyncWatchdogTickIntervalMillis() {
        return mAsyncWatchdogTickIntervalMillis.getValue();
    }

    public int getAudioTrackBufferMultiplicationFactor() {
        return mAudioTrackBufferMultiplicationFactor.getValue();
    }
    
    /**
     * Private, so no code outside the class can create a second instance. Java requires every
     * final field to be assigned exactly once before this constructor returns, so each new field
     * must get an assignment here.
     */
    private MediaDefaultConfiguration() {
        // Guava's ImmutableMap.Builder keeps insertion order, and build throws
        // IllegalArgumentException if the same key is put twice. Any new DRM mime type must
        // therefore be unique.
        ImmutableMap.Builder<String, ImmutableList<UUID>> builder = new ImmutableMap.Builder<>();
        // This mime type maps to two UUIDs. ImmutableList keeps them in the order written, so
        // callers of getCryptoSchemes see the first UUID before the second.
        builder.put("application/vnd.ms-playready.media.pyv",
                ImmutableList.of(UUID.fromString("11ef8ba9-79d6-4ace-a3c8-27dcd51d2111"),
                        UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95")));
        // This mime type maps to a single UUID, so getCryptoSchemes returns a one-element list for
        // the matching scheme.
        builder.put("application/video/wvm", ImmutableList.of(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")));
        mCryptoSchemes = builder.build();

        // Each single-mime list is built once and shared by several codes below. Sharing is
        // possible because ImmutableList cannot be modified through any of its keys.
        final ImmutableList<String> aacMimeTypes = ImmutableList.of(MediaFormat.MIMETYPE_AUDIO_AAC);
        final ImmutableList<String> avcMimeTypes = ImmutableList.of(MediaFormat.MIMETYPE_VIDEO_AVC);
        final ImmutableList<String> hevcMimeTypes = ImmutableList.of(MediaFormat.MIMETYPE_VIDEO_HEVC);
        final ImmutableList<String> av1MimeTypes = ImmutableList.of(MediaFormat.MIMETYPE_VIDEO_AV1);
        final ImmutableList<String> dvMimeTypes = ImmutableList.of(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION);
        ImmutableMap.Builder<String, ImmutableList<String>> mttBuilder = new ImmutableMap.Builder<>();
        // The AAC codes aacl, aach and ach2 all resolve to the same one-element AAC list.
        mttBuilder.put("aacl", aacMimeTypes);
        mttBuilder.put("aach", aacMimeTypes);
        mttBuilder.put("ach2", aacMimeTypes);
        // The list holds two mime types, with EAC3 first and AC3 second. A caller walking the list
        // in order meets EAC3 before AC3.
        mttBuilder.put("ec-3", ImmutableList.of(MediaFormat.MIMETYPE_AUDIO_EAC3,
                                                MediaFormat.MIMETYPE_AUDIO_AC3));
        // Maps to the same two mime types, in the same order, as ec-3.
        mttBuilder.put("atmo", ImmutableList.of(MediaFormat.MIMETYPE_AUDIO_EAC3,
                                                MediaFormat.MIMETYPE_AUDIO_AC3));
        // avc1 and h264 are two spellings that resolve to the one AVC list.
        mttBuilder.put("avc1", avcMimeTypes);
        mttBuilder.put("h264", avcMimeTypes);
        // hvc1 and hev1 both resolve to the HEVC list, which is why getHevcMimeTypes can look up
        // hvc1 alone.
        mttBuilder.put("hvc1", hevcMimeTypes);
        mttBuilder.put("hev1", hevcMimeTypes);
        mttBuilder.put("av01", av1MimeTypes);
        mttBuilder.put("dvhe", dvMimeTypes);
        // Built before the configuration values below; the map does not depend on them.
        mMimeTypeByFourCC = mttBuilder.build();

        // Each factory call takes a key and a default. Calls without a ConfigType argument leave
        // the type to MediaConfigBase, while later calls pass SERVER or INTERNAL explicitly.
        mMinimumFirmwareVersionNumEnableHEVC = newLongConfigValue("playback_minimumFirmwareVersionNumEnableHEVC", Long.MIN_VALUE);
        mIsWidevineFieldProvisioningEnabled  = newBooleanConfigValue("playback_isWidevineFieldProvisioningEnabled", true);

        mIsDisplaySecurityFlagEvaluationEnabled = newBooleanConfigValue("playback_isDisplaySecurityFlagEvaluationEnabled", true);

        mIsMediaDrmHdcpLevelEvaluationEnabled = newBooleanConfigValue("playback_isMediaDrmHdcpLevelEvaluationEnabled", false);

        mIsNonBlockingAudioRenderingEnabled = newBooleanConfigValue("playback_isNonBlockingAudioRenderingEnabled", true);
        mIsAudioTrackLatencyComputationEnabled = newBooleanConfigValue("playback_isAudioTrackLatencyComputationEnabled", true);
        mIsAudioTrackLatencyComputationInPassthroughEnabled = newBooleanConfigValue("playback_isAudioTrackLatencyComputationInPassthroughEnabled", false);
        // The TimeUnit argument states the unit of the key, here milliseconds, matching the 500 ms
        // default.
        mMinAudioTrackLatencySampleInterval = newTimeConfigurationValue("playback_minAudioTrackLatencySampleIntervalMillis", TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);
        mIsAudioTimestampApiEnabled = newBooleanConfigValue("playback_isAudioTimestampApiEnabled", true);
        mIsAdjustedTimeFrameReleaseEnabled = newBooleanConfigValue("playback_isAdjustedTimeFrameReleaseEnabled", true);
        mIsAudioStallingOptimizationEnabled = newBooleanConfigValue("playback_isAudioStallingOptimizationEnabled_2", true);
        mNewGetBufferApiEnabled = newBooleanConfigValue("playback_newGetBufferApiEnabled", false);
        // Default of 10 samples, read through getMaxConcurrentSampleCount.
        mMaxConcurrentSampleCount = newIntConfigValue("playback_maxConcurrentSampleCount", 10);

        // Default tick interval of 10 ms, read through getTickIntervalMillis.
        mTickIntervalMillis = newIntConfigValue("playback_tickIntervalMillis", 10);

        mShouldValidateVideoDecodingCadence = newBooleanConfigValue("playback_shouldValidateVideoDecodingCadence", true);
        // The cadence threshold defaults to 6000 ms, six times the 1000 ms logging threshold
        // registered next with ConfigType.SERVER.
        mVideoDecodingCadenceThresholdInMillis = newLongConfigValue("playback_videoDecodingThresholdInMillis", 6000);
        mVideoDecodingCadenceLoggingThresholdInMillis = newLongConfigValue("playback_videoDecodingLoggingThresholdInMillis", 1000,
                ConfigType.SERVER);

        // Default of 10 ms, the same as the ordinary tick interval, but registered as a SERVER
        // value.
        mAsyncWatchdogTickIntervalMillis = newIntConfigValue("playback_asyncWatchdogTickIntervalMillis", 10, ConfigType.SERVER);

        // Default factor of 4, read through getAudioTrackBufferMultiplicationFactor.
        mAudioTrackBufferMultiplicationFactor = newIntConfigValue("playback_audioTrackBufferMultiplicationFactor", 4);

        // The buffer sizes here are in microseconds: 250000 µs is 250 ms.
        mPassThroughAudioTrackTrackBufferSizeUs = newLongConfigValue("playback_passThroughAudioTrackBufferSizeUs", 250000L);

        // Same 250 ms default as the passthrough size, stored under its own key.
        mTunnelModeAudioTrackTrackBufferSizeUs = newLongConfigValue("playback_passThroughTunnelModeAudioTrackBufferSizeUs", 250000L);

        // The minimum defaults to 250 ms and the maximum to 750 ms, so by default the maximum is
        // three times the minimum.
        mAudioTrackBufferMinSizeUs = newLongConfigValue("playback_audioTrackBufferMinSizeUs", 250000L);
        mAudioTrackBufferMaxSizeUs = newLongConfigValue("playback_audioTrackBufferMaxSizeUs", 750000L);

        mWaitForAudioStartupEnabled = newBooleanConfigValue("playback_waitForAudioStartupEnabled", true);
        // Default render threshold of 50 ms, in milliseconds.
        mAvSyncRenderThresholdV21 = newTimeConfigurationValue("playback_avSyncRenderThresholdV21Ms", TimeSpan.fromMilliseconds(50), TimeUnit.MILLISECONDS);

        mIsHDMIAudioPassthroughEnabled = newBooleanConfigValue("playback_isHDMIAudioPassthroughEnabled", true);
        mIsOpticalAudioPassthroughEnabled = newBooleanConfigValue("playback_isOpticalAudioPassthroughEnabled", true);
        // The key holds a semicolon-delimited list. The default is built from the fourCC fields of
        // two AudioStreamType constants, AACL and DDP, in that order.
        mDefaultSupportedAudioCodecs = newSemicolonDelimitedStringListConfigurationValue("playback_defaultSupportedAudioCodecs",
                new String[]{AudioStreamType.AACL.fourCC, AudioStreamType.DDP.fourCC});
        // The default has three codes from AudioStreamType, AACH, AACHV2 and AACL, in that order.
        mMediaCodecSupportedAudioCodecs = newSemicolonDelimitedStringListConfigurationValue("playback_mediaCodecSupportedAudioCodecs",
                new String[]{AudioStreamType.AACH.fourCC, AudioStreamType.AACHV2.fourCC, AudioStreamType.AACL.fourCC});

        // For HDR evaluation
        mOverrideHDRDeviceCapability = newBooleanConfigValue("mediacodec_overrideHdrDeviceCapability", false);
        // Ordered list of the system features specific to some vendors.
        mHdrSupportFeatureNames = newSemicolonDelimitedStringListConfigurationValue("playback_hdrSupportFeatureNames",
                                                                                    new String[]{"com.samsung.feature.hdr_capable",
                                                                                    "com.sony.dtv.hardware.hdr",
                                                                                    "com.lg.feature.hdr_capable"});
        mIsSamsungSmartFittingEnabled = newBooleanConfigValue("playback_isSamsungSmartFittingEnabled", true);
        mIsHdr10Supported = newBooleanConfigValue("playback_isHdr10Supported", true);
        // Defaults to false, while the HDR10 flag just above defaults to true.
        mIsDolbyVisionHdrSupported = newBooleanConfigValue("playback_isDolbyVisionHdrSupported_2", false);

        mWidevineMultiKeyDecryptionEnabled = newBooleanConfigValue("mediadrm_widevineMultiKeyDecryptionEnabled", true);
        // Default timeout of 5000 ms, read through getSanityEvaluationTimeoutMillis.
        mSanityEvaluationTimeoutMillis = newLongConfigValue("playback_sanityEvaluationTimeoutMillis", 5000);

        mShouldReportAVSyncStats = newBooleanConfigValue("playback_shouldReportAVSyncStats", true);

        mAVSyncThreshold = newTimeConfigurationValue("playback_AVSyncThresholdUs", TimeSpan.fromMilliseconds(100),
                TimeUnit.MICROSECONDS);
        mIsTunnelModeNewWriteAPIForAudioBufferEnabled = newBooleanConfigValue("playback_isTunnelModeNewWriteAPIForAudioBufferEnabled", false);
        mIsTunnelModeNonBlockingAudioRenderingEnabled = newBooleanConfigValue("playback_isTunnelModeNonBlockingAudioRenderingEnabled", false);
        // A float value with a default of 1.0F, read through
        // getTunnelModeAudioTrackSizeScaleFactor.
        mTunnelModeAudioTrackSizeScaleFactor = newFloatConfigValue("playback_tunnelModeAudioTrackSizeScaleFactor", 1.0F);

        mIsMediaCodecZeroMemCopyMediaSourceEnabled = newBooleanConfigValue("playback_isMediaCodecZeroMemCopyMediaSourceEnabled", true);

        // Default of 30 seconds, matching the seconds named in its key.
        mBufferedTimeThrottle = newTimeConfigurationValue("playback_bytebuffer_throttle_bufferedtime_seconds", TimeSpan.fromSeconds(30), TimeUnit.SECONDS);
        mIsOmxIlZeroMemCopyEnabled = newBooleanConfigValue("playback_omxil_zeromem_copy_enabled", false);

        // The only value registered as ConfigType.INTERNAL. It is read by
        // isMemStoreBasedRendererZeroMemCopyAllowed and written by
        // setIsMemStoreBasedRendererZeroMemCopyAllowed.
        mIsMemStoreBasedRendererZeroMemCopyAllowed = newBooleanConfigValue("playback_isMemStoreBasedRendererZeroMemCopyAllowed", false, ConfigType.INTERNAL);
        newBooleanConfigValue("playback_persistRendererSchemeFailuresAcrossAppRestarts", true);
        mShouldFlushBeforeAudioTrackStop = newBooleanConfigValue("playback_shouldFlushBeforeAudioTrackStop", true);

        // Retry is enabled by default, with a try count of 1 and a backoff of 400 ms in
        // milliseconds.
        mShouldRetryOnAudioTrackCreationFailure = newBooleanConfigValue("playback_shouldRetryOnAudioTrackCreationFailure", true);
        mNumTriesForAudioTrackCreationFailure = newIntConfigValue("playback_numTriesForAudioTrackCreationFailure", 1);
        mBackoffTimeForRetriesOnAudioTrackCreationFailure
                = newTimeConfigurationValue("playback_backoffTimeForRetriesOnAudioTrackCreationFailuresInMillis",
                    TimeSpan.fromMilliseconds(400), TimeUnit.MILLISECONDS);

        // The asynchronous mode flag defaults to false. The values after it default to a 10 ms
        // retry interval, a queue size of 20 and a 100 ms poll timeout.
        mIsAsynchronousModeEnabled = newBooleanConfigValue("playback_isAsynchronousModeEnabled", false);
        mAsyncTaskRetryIntervalMillis = newIntConfigValue("playback_asyncTaskRetryIntervalMillis", 10);
        mAsyncBlockingQueueSize = newIntConfigValue("playback_asyncBlockingQueueSize", 20);
        mAsyncBlockingQueuePollTimeout = newTimeConfigurationValue("playback_asyncBlockingQueuePollTimeoutMillis",
                                                TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);
        mIsDynamicVideoSurfaceResizeEnabled = newBooleanConfigValue("playback_isDynamicVideoSurfaceResizeEnabled", true);
        // Frame drop simulation defaults to off, and the simulated drop count defaults to 0.
        mIsFrameDropSimulationEnabled = newBooleanConfigValue("playback_isFrameDropSimulationEnabled", false);
        mNumSimulatedFrameDrops = newIntConfigValue("playback_numSimulatedFrameDrops", 0);
        // From here most values pass ConfigType.SERVER. The exceptions are the codec recovery,
        // surface callback thread, overlapped sample and media clock pause flags, which use the
        // two-argument overload.
        mAreTunnelModePipelineStatsEnabled = newBooleanConfigValue("playback_areTunnelModePipelineStatsEnabled", true, ConfigType.SERVER);
        mIsHEAACV2EvaluationEnabled = newBooleanConfigValue("playback_isHEAACV2EvaluationEnabled", true, ConfigType.SERVER);
        mIsVideoSurfaceHotSwapSupported = newBooleanConfigValue("playback_isVideoSurfaceHotSwapSupported_2", true, ConfigType.SERVER);
        mIsDummySurfaceEnabled = newBooleanConfigValue("playback_isDummySurfaceEnabled", false, ConfigType.SERVER);

        mIsBackgroundAudioPlaybackSupported = newBooleanConfigValue("playback_isBackgroundAudioPlaybackSupported", true, ConfigType.SERVER);

        // The minimum compression ratios default to 2 for AVC, and to 4 for both HEVC and AV1.
        // Each has its own getter below.
        mMinCompressionRatioAVC = newIntConfigValue("playback_minCompressionRatioAVC", 2, ConfigType.SERVER);
        mMinCompressionRatioHEVC = newIntConfigValue("playback_minCompressionRatioHEVC", 4, ConfigType.SERVER);
        mMinCompressionRatioAV1 = newIntConfigValue("playback_minCompressionRatioAV1", 4, ConfigType.SERVER);

        mIsDolbyOverBluetoothAudioOutputSupported = newBooleanConfigValue("playback_isDolbyOverBluetoothAudioOutputSupported",
                false, ConfigType.SERVER);
        mIsMediaCodecRecoveryEnabled = newBooleanConfigValue("playback_isMediaCodecRecoveryEnabled", true);
        mUseBackgroundThreadForSurfaceCallbacks = newBooleanConfigValue("playback_useBackgroundThreadForSurfaceCallbacks", false);

        // The detection flag defaults to false, while its companion flag on the next line defaults
        // to true.
        mIsAtmosDeviceDetectionEnabled = newBooleanConfigValue("playback_isAtmosDeviceDetectionEnabled", false, ConfigType.SERVER);
        mIsAtmosDeviceDetectionWeblabEnabled = newBooleanConfigValue("playback_isAtmosDeviceDetectionWeblabEnabled", true, ConfigType.SERVER);

        mIsMediaClockInterpolationEnabled = newBooleanConfigValue("playback_isMediaClockInterpolationEnabled", true, ConfigType.SERVER);
        mShouldCountOverlappedSampleToFrameDrop = newBooleanConfigValue("playback_shouldCountOverlappedSampleToFrameDrop",
                false);
        mShouldAlwaysPauseMediaClock = newBooleanConfigValue("playback_shouldAlwaysPauseMediaClock", false);
    }

    /**
     * A static final field, so the JVM creates the instance once during class initialization.
     * Class initialization is thread-safe, so concurrent first accesses still see a single, fully
     * constructed object.
     */
    public static final MediaDefaultConfiguration INSTANCE = new MediaDefaultConfiguration();
    
    /**
     * Returns the UUIDs for a DRM scheme. For example, PLAYREADY returns the two UUIDs under the
     * playready mime type, and WIDEVINE returns the one UUID under the wvm mime type. Every other
     * scheme gets an empty list. The result is unmodifiable either way, since it is an
     * ImmutableList or Collections.emptyList.
     */
    public List<UUID> getCryptoSchemes(final DrmScheme drmScheme) {
        // A null scheme fails here with a NullPointerException whose message is "drmScheme",
        // before any comparison runs.
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Enum constants are singletons, so an identity comparison with == is enough.
        if (drmScheme == DrmScheme.PLAYREADY) {
            // firstNonNull turns a missing map entry into an empty list. Without it, removing the
            // key from the table would make this method return null.
            return MoreObjects.firstNonNull(mCryptoSchemes.get("application/vnd.ms-playready.media.pyv"), Collections.<UUID>emptyList());
        }
        if (drmScheme == DrmScheme.WIDEVINE) {
            return MoreObjects.firstNonNull(mCryptoSchemes.get("application/video/wvm"), Collections.<UUID>emptyList());
        }

        // Any other scheme has no crypto schemes
        return Collections.emptyList();
    }

    /**
     * Return the equivalent android mime type supported.
     */
    public List<String> getMimeTypesByFourCC(final String fourCC) {
        final String key = fourCC.toLowerCase(Locale.US);
        // An unknown code such as "xyz1" has no entry, so firstNonNull returns an empty,
        // unmodifiable list instead of null.
        return MoreObjects.firstNonNull(mMimeTypeByFourCC.get(key), Collections.<String>emptyList());
    }

    /**
     * Return the hevc supported mime types. This involves supporting hvc1.
     */
    public List<String> getHevcMimeTypes() {
        // Looks up hvc1, which shares its list with hev1, so the result is the one-element HEVC
        // list.
        return getMimeTypesByFourCC("hvc1");
    }

    public int getMaxConcurrentSampleCount() {
        return mMaxConcurrentSampleCount.getValue();
    }

    public int getTickIntervalMillis() {
        return mTickIntervalMillis.getValue();
    }

    public boolean isWidevineMultiKeyDecryptionEnabled() {
        return mWidevineMultiKeyDecryptionEnabled.getValue();
    }

    public boolean isDynamicVideoSurfaceResizeEnabled() {
        return mIsDynamicVideoSurfaceResizeEnabled.getValue();
    }

    public int getNumSimulatedFrameDrops() {
        return mNumSimulatedFrameDrops.getValue();
    }

    public long getSanityEvaluationTimeoutMillis() {
        return mSanityEvaluationTimeoutMillis.getValue();
    }

    public boolean isMediaDrmHdcpLevelEvaluationEnabled() {
        return mIsMediaDrmHdcpLevelEvaluationEnabled.getValue();
    }

    public int getMinCompressionRatioAVC() {
        return mMinCompressionRatioAVC.getValue();
    }

    public int getMinCompressionRatioHEVC() {
        return mMinCompressionRatioHEVC.getValue();
    }

    public int getMinCompressionRatioAV1() {
        return mMinCompressionRatioAV1.getValue();
    }

    public int getNumTriesForAudioTrackCreationFailure() {
        return mNumTriesForAudioTrackCreationFailure.getValue();
    }

    /**
     * Unboxes the Float returned by getValue; the default registered in the constructor is 1.0F.
     */
    public float getTunnelModeAudioTrackSizeScaleFactor() {
        return mTunnelModeAudioTrackSizeScaleFactor.getValue();
    }

    /**
     * Reads the INTERNAL value, which can change at runtime through the setter below.
     */
    public boolean isMemStoreBasedRendererZeroMemCopyAllowed() {
        return mIsMemStoreBasedRendererZeroMemCopyAllowed.getValue();
    }

    public void setIsMemStoreBasedRendererZeroMemCopyAllowed(final boolean value) {
        // Writes through updateValue on the shared configuration value. Because INSTANCE is the
        // only instance, later calls to isMemStoreBasedRendererZeroMemCopyAllowed return the new
        // value.
        mIsMemStoreBasedRendererZeroMemCopyAllowed.updateValue(value);
    }
}
