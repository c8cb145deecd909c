/*
 * Answers playback-support questions for a given highest supported renderer scheme type by pairing
 * device-wide configuration switches with the capability detector of the renderer scheme that the
 * controller resolves for that type. AV1, HD, HDR, HEVC and UHD are reported as supported only
 * when both the configuration gate and the detector agree. Dolby Digital Plus, multi-key
 * decryption, HDR formats and playback support info come from the detector alone. The video codec
 * override list is either the configured list or is built from the AV1 and HEVC checks.
 * Configuration lives in the nested PlaybackSupportConfig singleton, and the evaluator itself
 * keeps no mutable state.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Configuration-based implementation of {@link PlaybackSupportEvaluator}.
 */
public class ConfigurablePlaybackSupportEvaluator implements PlaybackSupportEvaluator {

    /**
     * Codec tokens written into the deduced video codec override list; the AVC token is also the
     * default of the configured override list.
     */
    public static final String PRS_AV1_OVERRIDE = "AV1";
    public static final String PRS_AVC_OVERRIDE = "H264";
    public static final String PRS_HEVC_OVERRIDE = "H265";

    /**
     * Shared configuration gates; it is the process-wide singleton unless a config is passed to
     * the two-argument constructor.
     */
    private final PlaybackSupportConfig mConfig;
    private final RendererSchemeController mRendererSchemeController;

    @Nonnull
    public DeviceCapabilityDetector getCapabilityDetector(@Nonnull RendererSchemeType highestSupportedRendererSchemeType) {
        // The scheme is resolved again on every query and nothing is cached here, so each answer
        // reflects whatever the controller returns at call time.
        return mRendererSchemeController.getRendererScheme(highestSupportedRendererSchemeType, null).getCapabilityDetector();
    }

    @Nonnull
    @Override
    public List<String> getDeviceBitrateAdaptationsOverride(@Nonnull final RendererSchemeType higestSupportedRendererSchemeType) {
        // The scheme type is ignored; the configured list is returned as is, and it is empty
        // unless configuration sets it.
        return mConfig.getDeviceBitrateAdaptationsOverride();
    }

    @Nonnull
    @Override
    public List<String> getDeviceVideoCodecOverride(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        // With the capability-based flag off, the configured list is returned, which defaults to
        // just H264.
        if (!mConfig.isDeviceCapabilityBasedVideoCodecOverrideEnabled()) {
            return mConfig.getDeviceVideoCodecOverride();
        }
        // The deduced list always starts with H264 and then appends H265 and AV1 in that order.
        // For example, if HEVC passes and AV1 fails, the result is ["H264", "H265"].
        final ImmutableList.Builder<String> videoCodecOverridesBuilder = new ImmutableList.Builder<>();
        videoCodecOverridesBuilder.add(PRS_AVC_OVERRIDE);
        if (isHevcSupported(highestSupportedRendererSchemeType)) {
            videoCodecOverridesBuilder.add(PRS_HEVC_OVERRIDE);
        }
        if (isAv1Supported(highestSupportedRendererSchemeType)) {
            videoCodecOverridesBuilder.add(PRS_AV1_OVERRIDE);
        }
        final ImmutableList<String> deviceCapabilityDeducedCodecs = videoCodecOverridesBuilder.build();
        return deviceCapabilityDeducedCodecs;
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        return getCapabilityDetector(highestSupportedRendererSchemeType).getPlaybackSupportInfo();
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        return getCapabilityDetector(highestSupportedRendererSchemeType).getSupportedHdrFormats();
    }

    @Override
    public boolean isAv1Supported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        // The && short-circuits, so when AV1 is disabled by configuration the detector is never
        // asked and no decoder lookup runs; isHd, isHdr, isHevc and isUhd below follow the same
        // pattern.
        return mConfig.isAv1Enabled() && getCapabilityDetector(highestSupportedRendererSchemeType).isAv1Supported();
    }

    @Override
    public boolean isDolbyDigitalPlusSupported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        // Unlike the video checks, this has no configuration gate; the detector's answer is
        // returned directly.
        return getCapabilityDetector(highestSupportedRendererSchemeType).isDolbyDigitalPlusSupported();
    }

    @Override
    public boolean isHdSupported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        return mConfig.isHdEnabled() && getCapabilityDetector(highestSupportedRendererSchemeType).isHdSupported();
    }

    @Override
    public boolean isHdrSupported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        return mConfig.isHdrEnabled() && getCapabilityDetector(highestSupportedRendererSchemeType).isHdrSupported();
    }

    @Override
    public boolean isHevcSupported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        return mConfig.isHevcEnabled() && getCapabilityDetector(highestSupportedRendererSchemeType).isHevcSupported();
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType,
                                                 @Nonnull final ContentType contentType) {
        return getCapabilityDetector(highestSupportedRendererSchemeType).isMultiKeyDecryptionSupported(contentType);
    }

    @Override
    public boolean isUhdSupported(@Nonnull final RendererSchemeType highestSupportedRendererSchemeType) {
        return mConfig.isUhdEnabled() && getCapabilityDetector(highestSupportedRendererSchemeType).isUhdSupported();
    }

    public ConfigurablePlaybackSupportEvaluator(final RendererSchemeController rendererSchemeController) {
        // Uses the shared configuration singleton, which is created on first use through its
        // holder class.
        this(PlaybackSupportConfig.getInstance(), rendererSchemeController);
    }

    public ConfigurablePlaybackSupportEvaluator(@Nonnull final PlaybackSupportConfig config,
            @Nonnull final RendererSchemeController rendererSchemeController) {
        // Both dependencies are checked here, so a null argument fails at construction with a
        // NullPointerException naming the argument, rather than on a later query.
        mConfig = Preconditions.checkNotNull(config, "config");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    /**
     * Config properties that can force HDR/HEVC/AV1 support on or off, overriding the underlying device capability.
     */
    @SuppressWarnings("unused")
    public static class PlaybackSupportConfig extends MediaConfigBase {
        // ============Constants for Configuration===========
        private static final String KEY_prs_isHdrEnabled = "isHdrEnabled";
        /**
         * Keys under which the stored values are looked up; changing a key string makes the code
         * read a different setting and fall back to its default.
         */
        private static final String KEY_prs_isHevcEnabled = "isHevcEnabled";
        private static final String KEY_prs_isAv1Enabled = "isAv1Enabled";
        private static final String KEY_prs_DeviceBitrateAdaptationsOverride = "prs_DeviceBitrateAdaptationsOverride_2";
        private static final String KEY_DeviceCapabilityBasedVideoCodecOverrideEnabled = "playback_deviceCapabilityBasedVideoCodecOverrideEnabled";
        private static final String KEY_prs_DeviceVideoCodecOverride = "prs_DeviceVideoCodecOverride";

        /**
         * Defaulting to true means getDeviceVideoCodecOverride deduces codecs from capability
         * unless configuration turns this off.
         */
        private static final boolean DEFAULT_DEVICE_CAPABILITY_BASED_VIDEO_CODEC_OVERRIDE_ENABLED = true;

        // ============Private Member Data===========
        private final WhitelistBlacklistAvailabilityConfig mIsHdrEnabled;
        /**
         * Per-device availability gates, each answered through isAvailableForDevice.
         */
        private final WhitelistBlacklistAvailabilityConfig mIsHevcEnabled;
        private final WhitelistBlacklistAvailabilityConfig mIsAv1Enabled;
        /**
         * Chooses between the deduced codec list and the configured codec list.
         */
        private final ConfigurationValue<Boolean> mDeviceCapabilityBasedVideoCodecOverrideEnabled;
        private final ConfigurationValue<List<String>> mDeviceVideoCodecOverride;
        private final ConfigurationValue<List<String>> mDeviceBitrateAdaptationsOverride;
        /**
         * Source of the HD and UHD gates, which this class reads from the shared device capability
         * config rather than from its own keys.
         */
        private final DeviceCapabilityConfig mDeviceCapabilityConfig;

        /**
         * Singleton holder.
         */
        public static final class SingletonHolder {
            /**
             * Java class initialization runs once, so INSTANCE is built the first time getInstance
             * touches the holder class.
             */
            public static final PlaybackSupportConfig INSTANCE =
                    new PlaybackSupportConfig();

            private SingletonHolder() {
            }
        }

        @Nonnull
        public static PlaybackSupportConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        @Nonnull
        public List<String> getDeviceBitrateAdaptationsOverride() {
            // The value is read on every call rather than captured, so later configuration updates
            // are seen.
            return mDeviceBitrateAdaptationsOverride.getValue();
        }

        @Nonnull
        public List<String> getDeviceVideoCodecOverride() {
            return mDeviceVideoCodecOverride.getValue();
        }

        public boolean isAv1Enabled() {
            return mIsAv1Enabled.isAvailableForDevice();
        }

        public boolean isDeviceCapabilityBasedVideoCodecOverrideEnabled() {
            return mDeviceCapabilityBasedVideoCodecOverrideEnabled.getValue();
        }

        public boolean isHdEnabled() {
            // HD and UHD gates come from DeviceCapabilityConfig's own availability fields, not
            // from keys defined in this class.
            return mDeviceCapabilityConfig.mCanPlayHD.isAvailableForDevice();
        }

        public boolean isHdrEnabled() {
            return mIsHdrEnabled.isAvailableForDevice();
        }

        public boolean isHevcEnabled() {
            return mIsHevcEnabled.isAvailableForDevice();
        }

        public boolean isUhdEnabled() {
            return mDeviceCapabilityConfig.mCanPlayUltraHD.isAvailableForDevice();
        }

        /**
         * Initializes all the config values with default values.
         */
        private PlaybackSupportConfig() {
            // The HDR gate's default profile set lists only the HDR profiles (HDR, HDR_AV1,
            // UHD_HDR and UHD_HDR_AV1), with Boolean.FALSE passed as the config's separate value
            // argument.
            mIsHdrEnabled = new WhitelistBlacklistAvailabilityProfileConfig<>(KEY_prs_isHdrEnabled,
                    ThirdPartyConfigurationProfile.getInstance(),
                    WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)),
                    Boolean.FALSE,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false);
            // The HEVC default profile set is the widest of the three, and only the SD software
            // PlayReady entry carries an explicit Boolean.FALSE of its own.
            mIsHevcEnabled = new WhitelistBlacklistAvailabilityProfileConfig<>(KEY_prs_isHevcEnabled,
                    ThirdPartyConfigurationProfile.getInstance(),
                    WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY, Boolean.FALSE),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)),
                    Boolean.FALSE,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false);
            // The AV1 default profile set holds only the profiles whose names end in AV1.
            mIsAv1Enabled = new WhitelistBlacklistAvailabilityProfileConfig<>(KEY_prs_isAv1Enabled,
                    ThirdPartyConfigurationProfile.getInstance(),
                    WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                            new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)),
                    Boolean.FALSE,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false);
            mDeviceCapabilityBasedVideoCodecOverrideEnabled = newBooleanConfigValue(KEY_DeviceCapabilityBasedVideoCodecOverrideEnabled,
                    DEFAULT_DEVICE_CAPABILITY_BASED_VIDEO_CODEC_OVERRIDE_ENABLED);
            // The value is a semicolon-delimited list, so a stored "H264;H265" yields two entries;
            // if nothing is stored, the list is just H264.
            mDeviceVideoCodecOverride = newSemicolonDelimitedStringListConfigurationValue(
                    KEY_prs_DeviceVideoCodecOverride,
                    new String[] {PRS_AVC_OVERRIDE});
            // The empty array default means no bitrate adaptation override unless configuration
            // supplies one.
            mDeviceBitrateAdaptationsOverride = newSemicolonDelimitedStringListConfigurationValue(
                    KEY_prs_DeviceBitrateAdaptationsOverride,
                    new String[0]);
            // This is read during singleton construction, so a null DeviceCapabilityConfig
            // instance makes the first getInstance call fail with a NullPointerException.
            mDeviceCapabilityConfig = Preconditions.checkNotNull(DeviceCapabilityConfig.Singleton.INSTANCE, "deviceCapabilityConfig");
        }

    }
}
