/*
 * Builds the device description and playback settings for PRSv2 playback URL requests from
 * process-wide singletons plus the caller's renderer scheme, content type and title. The
 * constructor captures every dependency once, and getDevice then derives each request field from
 * them. getDevice combines cached video capability, DRM key scheme and strength, frame rates, HDR
 * formats, the HDCP level, streaming technologies, live manifest types with DAI flags, resolution
 * and trickplay mode into one PlaybackUrlsDevice. getCapVideoDefinition memoizes its answer in a
 * public field, so getDevice and outside callers see the same value. The static HDCP map is built
 * once when the class initializes, reading its configuration at that moment.
 */
package com.amazon.avod.media.service.prsv2;

import android.os.Build;

import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.VideoFrameRate;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.VideoQuality;
import com.amazon.avod.media.service.prsv2.common.PlaybackSettings;
import com.amazon.avod.media.service.prsv2.common.PlaybackUrlsDevice;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresourcev2.PlayableLiveManifestTypes;
import com.amazon.avod.tos.PlaybackOverrideGroup;
import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.NoOpBetaConfig;
import com.amazon.avod.util.Preconditions2;
import com.amazon.video.sdk.player.HdcpLevelProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Consolidates common elements of PRSv2 Playback Urls requests, and provides
 * ability to construct associated PlaybackUrlsDevice and PlaybackSettings objects.
 *
 * Note: This class is not a ResourceParamsCreator itself, but is used by
 *       API facades composed of an instance of this class.
 */
public class PlaybackUrlsCommonParams {

    /**
     * Map of mappings from our internal {@link HdcpLevelProvider.HdcpLevel} to
     * values expected by PRSv2 on the hdcpLevel parameter.
     */
    public static final Map<HdcpLevelProvider.HdcpLevel, String> HDCP_LEVEL_MAP = initializeHdcpLevelMap();

    /**
     * Source of the device category and the app version strings used in the firmware and playback
     * settings.
     */
    public final DeviceIdentity mDeviceIdentity;

    public final AVODServiceConfig mAVODServiceConfig;

    @Nonnull
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    @Nonnull
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;

    @Nonnull
    public final RendererScheme mRendererScheme;

    @Nonnull
    public final RendererSchemeType mRendererSchemeType;

    @Nonnull
    public final DrmFramework mDrmFramework;

    @Nonnull
    public final ContentType mContentType;

    @Nonnull
    public final HdcpLevelProvider mHdcpLevelProvider;

    /**
     * When false, getDevice marks the live manifest types as not supporting DAI; when true the
     * configured value is left alone.
     */
    public final boolean mSupportDai;

    public final String mTitleId;

    /** Denotes if embedded trickplay is supported. */
    public final boolean mSupportsEmbeddedTrickplay;

    /**
     * Supplies the player name reported in getPlaybackSettings.
     */
    public final MediaSystem mMediaSystem;

    /**
     * Memoization for {@link #getCapVideoDefinition()}
     */
    public String mStashedCapVideoDefinition;

    /**
     * Throws NullPointerException if any argument or any fetched singleton is null, so a built
     * instance never holds null references in its checked fields.
     */
    public PlaybackUrlsCommonParams(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                             @Nonnull final RendererScheme rendererScheme, @Nonnull final ContentType contentType,
                             @Nonnull final String titleId, final boolean isDaiSupported) {
        final MediaSystem mediaSystem = MediaSystem.Holder.sInstance;
        final DeviceIdentity deviceIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity();
        final MediaSystemSharedDependencies sharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // The shared dependencies must have finished initializing before the HDCP level provider
        // is read from them on the next line.
        sharedDependencies.mInitializationLatch.checkInitialized();
        final HdcpLevelProvider hdcpLevelProvider = sharedDependencies.mHdcpLevelProvider;
        final PlaybackResourcesV2Config playbackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;
        final AVODServiceConfig avodServiceConfig = AVODServiceConfig.SingletonHolder.INSTANCE;
        mMediaSystem = Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mHdcpLevelProvider = Preconditions.checkNotNull(hdcpLevelProvider, "hdcpLevelProvider");
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config,
                "playbackResourcesV2Config");
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator,
                "playbackSupportEvaluator");
        mRendererScheme = Preconditions.checkNotNull(rendererScheme, "rendererScheme");
        // The scheme type and DRM framework are both taken from the renderer scheme, so they
        // always describe the same renderer.
        mRendererSchemeType = mRendererScheme.getSchemeType();
        mDrmFramework = mRendererScheme.getDrmFramework();
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        // The trickplay setting is read once here, so later configuration changes do not reach an
        // existing instance.
        mSupportsEmbeddedTrickplay = mAVODServiceConfig.mSupportsEmbeddedTrickplay.getValue();
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mSupportDai = isDaiSupported;
    }

    /**
     * Returns the highest possible resolution that client can support.
     */
    @Nonnull
    public String getCapVideoDefinition() {
        // Computed on the first call only. For example, a renderer that supports HD but not UHD
        // yields "HD", and every later call returns that cached string without asking the
        // evaluator again. Setting the public field back to null forces the value to be
        // recomputed.
        if (mStashedCapVideoDefinition == null) {
            mStashedCapVideoDefinition = mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType) ?
                    PlaybackResourceServiceConstants.VideoQuality.UHD.name():
                    mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType) ?
                            PlaybackResourceServiceConstants.VideoQuality.HD.name():
                            PlaybackResourceServiceConstants.VideoQuality.SD.name();
        }

        return mStashedCapVideoDefinition;
    }

    @Nonnull
    public PlaybackUrlsDevice getDevice() {
        final String firmware = getFirmware();
        final String capVideoDefinition = getCapVideoDefinition();
        final String drmKeyScheme;
        // "DualKey" is reported only when the evaluator confirms multi-key decryption for this
        // renderer and content type.
        if (mPlaybackSupportEvaluator.isMultiKeyDecryptionSupported(mRendererSchemeType, mContentType)) {
            drmKeyScheme = "DualKey";
        } else {
            drmKeyScheme = "SingleKey";
        }

        Preconditions.checkNotNull(capVideoDefinition, "capVideoDefinition");
        final String drmStrength;
        // DRM security levels are matched by their ordinal
        switch (mDrmFramework.getDrmSecurityLevel().ordinal()) {
            // Ordinals 0, 5 and 6 get "L40" when the cap definition is UHD and "L30" otherwise,
            // and all other ordinals get "L10". For example, ordinal 5 with cap "HD" gives "L30",
            // and ordinal 2 gives "L10" whatever the resolution.
            case 0:
            case 5:
            case 6:
                if (PlaybackResourceServiceConstants.VideoQuality.UHD.name().equals(capVideoDefinition)) {
                    drmStrength = "L40";
                } else {
                    drmStrength = "L30";
                }
                break;
            default:
                drmStrength = "L10";
        }
        final String drmType = mDrmFramework.getCurrentDrmScheme().name();

        final List<String> fragmentRepresentations = Arrays.asList("ByteOffsetRange", "SeparateFile");
        final List<String> frameRates = new ArrayList<String>();
        // Standard is always listed. High is appended only when a frame-rate override or HFR is
        // enabled and the renderer supports UHD, HDR or HD, so an SD-only renderer with HFR on
        // still sends just Standard.
        frameRates.add(PlaybackResourceServiceConstants.VideoFrameRate.Standard.toString());
        if (mAVODServiceConfig.isVideoFrameRateOverrideEnabled() || mPlaybackResourcesV2Config.mIsHFREnabled.getValue()) {
            if (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)
                    || mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType)
                    || mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType)) {
                frameRates.add(PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
            }
        }
        final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> dynamicRangeFormats;
        // Without HDR support the list holds exactly None rather than being empty.
        if (mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType)) {
            dynamicRangeFormats = mPlaybackSupportEvaluator.getSupportedHdrFormats(mRendererSchemeType);
        } else {
            dynamicRangeFormats = ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
        }

        final String hdcpLevel = HDCP_LEVEL_MAP.get(mHdcpLevelProvider.getCurrentHdcpLevel());

        DLog.logf("PRSv2 livePlaybackUrls request key parameters: " +
                        "capVideoDefinition %s, " +
                        "drmKeyScheme %s, " +
                        "drmStrength %s, " +
                        "drmType %s, " +
                        "hdcpLevel %s",
                capVideoDefinition, drmKeyScheme, drmStrength, drmType, hdcpLevel);

        final List<String> streamingTechnologyNames = new ArrayList<>();
        List<String> codecs;
        final List<String> bitrateAdaptations = mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(mRendererSchemeType);
        // Falls back to the configured default DASH adaptation when the evaluator returns no
        // override.
        if (bitrateAdaptations.isEmpty()) {
            bitrateAdaptations.add(mPlaybackResourcesV2Config.mDefaultDashBitrateAdaptation.getValue());
        }

        codecs = mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(mRendererSchemeType);
        final List<String> supportedStreamingTechnologies = mPlaybackResourcesV2Config.mSupportedStreamingTechnologies.getValue();
        final PlaybackUrlsDevice.StreamingTechnologies streamingTechnologies = new PlaybackUrlsDevice.StreamingTechnologies();
        // DASH is included only when there is at least one bitrate adaptation and the configured
        // technologies name "DASH". streamingTechnologyNames records each technology that was
        // actually filled in, in the order DASH then SmoothStreaming.
        if (!bitrateAdaptations.isEmpty() &&
                supportedStreamingTechnologies.contains("DASH")) {
            streamingTechnologies.mDash = Preconditions.checkNotNull(new PlaybackUrlsDevice.StreamingTechnologies.Dash(
                    bitrateAdaptations,
                    codecs,
                    drmKeyScheme,
                    drmStrength,
                    drmType,
                    fragmentRepresentations,
                    frameRates,
                    dynamicRangeFormats), "dash");
            streamingTechnologyNames.add("DASH");
        }

        if (supportedStreamingTechnologies.contains("SmoothStreaming")) {
            // SmoothStreaming always uses the fixed "CBR" adaptation but shares the codecs, DRM
            // values, fragment representations, frame rates and HDR formats with DASH.
            final List<String> smoothStreamingBitrateAdaptations = Arrays.asList("CBR");
            streamingTechnologies.mSmoothStreaming = Preconditions.checkNotNull(
                    new PlaybackUrlsDevice.StreamingTechnologies.SmoothStreaming(
                    smoothStreamingBitrateAdaptations,
                    codecs,
                    drmKeyScheme,
                    drmStrength,
                    drmType,
                    fragmentRepresentations,
                    frameRates,
                    dynamicRangeFormats), "smoothStreaming");
            streamingTechnologyNames.add("SmoothStreaming");
        }

        // A fresh object is built per call, so the DAI setters below change this request's object
        // rather than the instance held by the configuration.
        final PlayableLiveManifestTypes prsv2PlayableLiveManifestTypes = getPRSv2PlayableLiveManifestTypes();

        if (!mSupportDai) {
            prsv2PlayableLiveManifestTypes.setSupportsDai("notSupported");
        }

        // DAI trickplay is enabled by the first route that applies: the config flag, then the TOS
        // flag combined with membership in the TNF_BETA group, then the weblab flag combined with
        // a T1 treatment.
        boolean shouldAddSupportsDaiTrickplay = mPlaybackResourcesV2Config.mIsDAITrickplaySupported.getValue();
        if (!shouldAddSupportsDaiTrickplay) {
            if (mPlaybackResourcesV2Config.mIsDAITrickplaySupportedInBeta.getValue()) {
                // Beta configuration is only required to be present; it does not affect the request
                Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
                Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);
            }
            // enabled if the bucket for the config "isDAITrickplayTosEnabled" includes the device
            shouldAddSupportsDaiTrickplay = mPlaybackResourcesV2Config.mIsDAITrickplayTosEnabled.getValue() &&
                    mPlaybackResourcesV2Config.isCustomerInTestGroup(PlaybackOverrideGroup.TNF_BETA);
            if (!shouldAddSupportsDaiTrickplay) {
                // enabled if the config "isDAITrickplayWeblabEnabled" is set and the weblab is in T1
                if (mPlaybackResourcesV2Config.mIsDAITrickplayWeblabEnabled.getValue()) {
                    final MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("DAI_TRICKPLAY_PRSV2_462501");
                    // A weblab missing from the map leaves trickplay disabled instead of failing.
                    shouldAddSupportsDaiTrickplay = weblab != null
                            && weblab.getCurrentTreatment().equals(WeblabTreatment.T1);
                }
            }
        }

        if (shouldAddSupportsDaiTrickplay) {
            prsv2PlayableLiveManifestTypes.setSupportsDAITrickplay("supported");
        }

        final String deviceCategory = ParamsCreatorUtils.getDeviceCategory(mDeviceIdentity);
        final String androidDeviceOsVersion = "Android" + Build.VERSION.RELEASE;

        // The configured capability string is split on commas, so "a,b" becomes ["a", "b"]; the
        // resulting list is fixed-size.
        List<String> capabilities = Arrays.asList(mPlaybackResourcesV2Config.mLiveManifestCapabilities.getValue().split(","));

        final String videoResolution;
        // Follows the same UHD, then HD, then fallback order as getCapVideoDefinition, mapping the
        // three tiers to 2160p, 1080p and 576p.
        if (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)) {
            videoResolution = "2160p";
        } else if (mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType)) {
            videoResolution = "1080p";
        } else {
            videoResolution = "576p";
        }

        final List<String> supportedTrickPlayModes = new ArrayList<String>();
        // Exactly one mode is sent: "InManifest" when embedded trickplay is supported, otherwise
        // "None".
        if (mSupportsEmbeddedTrickplay) {
            supportedTrickPlayModes.add("InManifest");
        } else {
            supportedTrickPlayModes.add("None");
        }
        final PlaybackUrlsDevice device = new PlaybackUrlsDevice(
                deviceCategory,
                firmware,
                hdcpLevel,
                androidDeviceOsVersion,
                "Android",
                capabilities,
                videoResolution,
                prsv2PlayableLiveManifestTypes,
                streamingTechnologies,
                streamingTechnologyNames,
                supportedTrickPlayModes
                );

        return device;
    }

    /**
     * Reports a fixed player version with the player name, device model, firmware string, app
     * major version and title id.
     */
    @Nonnull
    public PlaybackSettings getPlaybackSettings() {
        final String playerVersion = "1.0.0";
        return new PlaybackSettings(playerVersion, mMediaSystem.mPlayerName,
                Build.MODEL, getFirmware(), String.valueOf(mDeviceIdentity.getAppMajorVersion()), mTitleId);
    }

    /**
     * Runs once during class initialization, so the configured value for devices without HDCP
     * input is captured then and later configuration changes are not reflected. NO_HDCP_SUPPORT
     * and LOCAL_DISPLAY share that configured value, while HDCP_1_0 maps to "1.1".
     */
    private static Map<HdcpLevelProvider.HdcpLevel, String> initializeHdcpLevelMap() {
        final String hdcpLevelForNoHdcpInputDevice =
                PlaybackResourcesV2Config.SingletonHolder.INSTANCE.mHdcpLevelForNoHdcpInputDevice.getValue();

        final ImmutableMap.Builder<HdcpLevelProvider.HdcpLevel, String> mapBuilder = new ImmutableMap.Builder<>();
        mapBuilder.put(HdcpLevelProvider.HdcpLevel.NO_HDCP_SUPPORT, hdcpLevelForNoHdcpInputDevice);
        mapBuilder.put(HdcpLevelProvider.HdcpLevel.LOCAL_DISPLAY, hdcpLevelForNoHdcpInputDevice);
        mapBuilder.put(HdcpLevelProvider.HdcpLevel.HDCP_1_0, "1.1");
        mapBuilder.put(HdcpLevelProvider.HdcpLevel.HDCP_2_0, "2.0");
        mapBuilder.put(HdcpLevelProvider.HdcpLevel.HDCP_2_1, "2.1");
        mapBuilder.put(HdcpLevelProvider.HdcpLevel.HDCP_2_2, "2.2");

        final ImmutableMap<HdcpLevelProvider.HdcpLevel, String> hdcpLevelMap = mapBuilder.build();
        // Force developers to be explicit about what HDCP levels they do/don't care about
        Preconditions2.checkFullKeyMapping(HdcpLevelProvider.HdcpLevel.class, hdcpLevelMap);
        return hdcpLevelMap;
    }

    /**
     * For example, an SDK string "30" and app version "1.2" give "fmw:30-app:1.2".
     */
    public final String getFirmware() {
        return "fmw:" + Build.VERSION.SDK + "-app:" + mDeviceIdentity.getAppVersionName();
    }

    @Nonnull
    private PlayableLiveManifestTypes getPRSv2PlayableLiveManifestTypes() {
        final PlayableLiveManifestTypes configuredTypes =
                mPlaybackResourcesV2Config.mPRSv2PlayableLiveManifestTypes.getValue();
        PlayableLiveManifestTypes.Live live = null;
        final PlayableLiveManifestTypes.Accumulating accumulating;
        final PlayableLiveManifestTypes.PatternTemplate patternTemplate;
        if (configuredTypes.getLive() != null) {
            PlayableLiveManifestTypes.Live configuredLive = configuredTypes.getLive();
            live = new PlayableLiveManifestTypes.Live(configuredLive);
        }

        if (configuredTypes.getAccumulating() != null) {
            PlayableLiveManifestTypes.Accumulating configuredAccumulating = configuredTypes.getAccumulating();
            accumulating = new PlayableLiveManifestTypes.Accumulating(configuredAccumulating);
        } else {
            accumulating = null;
        }

        if (configuredTypes.getPatternTemplate() != null) {
            PlayableLiveManifestTypes.PatternTemplate configuredPatternTemplate = configuredTypes.getPatternTemplate();
            patternTemplate = new PlayableLiveManifestTypes.PatternTemplate(configuredPatternTemplate);
        } else {
            patternTemplate = null;
        }

        return new PlayableLiveManifestTypes(live, accumulating, patternTemplate);
    }
}
