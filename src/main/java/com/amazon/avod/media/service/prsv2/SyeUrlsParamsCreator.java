/*
 * Builds the request parameters for a Sye URL request from the device's current playback
 * capabilities. create() fills a SyeUrlsParams with an Ads block from the advertising info and a
 * Device block from the renderer scheme, codec, HDR, frame-rate, HDCP, resolution and bitrate
 * checks. All of these derive from the scheme type given by getCurrentRendererScheme(), which asks
 * the renderer scheme controller again on every call. The nested value classes are immutable and
 * expose @JsonProperty getters, so Jackson serializes them as nested objects keyed "ads" and
 * "device".
 */
package com.amazon.avod.media.service.prsv2;

import android.os.Build;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.VideoFrameRate;
import com.amazon.avod.media.service.PlayerResourcesExternalParamHolder;
import com.amazon.avod.mobileads.AdvertisingIdCollector.AdvertisingInfo;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.prs.ResourceParams;
import com.amazon.avod.prs.ResourceParamsCreator;
import com.amazon.avod.util.Preconditions2;
import com.amazon.video.sdk.player.HdcpLevelProvider;
import com.amazon.video.sdk.player.HdcpLevelProvider.HdcpLevel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates SyeUrlsParams parameter object based on the playback context.
 */
public class SyeUrlsParamsCreator implements ResourceParamsCreator {

    /**
     * Source of the renderer scheme type that every capability check in this class is made
     * against.
     */
    @Nonnull
    public final RendererSchemeController mRendererSchemeController;
    /**
     * Answers the UHD, HD, HDR, codec and HDR-format questions for a given renderer scheme type.
     */
    @Nonnull
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    @Nonnull
    public final AVODServiceConfig mAVODServiceConfig;
    /**
     * Only its player name is read, for the Device playerType field.
     */
    @Nonnull
    public final MediaSystem mMediaSystem;
    /**
     * Supplies the device category, app version name and app major version.
     */
    @Nonnull
    public final DeviceIdentity mDeviceIdentity;
    /**
     * Holds the HFR flag read by getCurrentFrameRateSupport(); the software-version flag and the
     * static HDCP value are read from the config singleton directly.
     */
    @Nonnull
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;
    /**
     * Queried on each create() call, so the HDCP level reflects the display state at request time.
     */
    @Nonnull
    public final HdcpLevelProvider mHdcpLevelProvider;
    /**
     * Supplies the per-codec streaming bitrate caps used by getMaxBitrateBps().
     */
    @Nonnull
    public final MediaQualityConfig mMediaQualityConfig;

    /**
     * Map to convert PRS codecOverride to fourCC, which is needed to look up the streaming bitrate cap.
     */
    public static final Map<String, String> PRS_CODEC_OVERRIDE_TO_FOURCC_MAP = ImmutableMap.of(
            "H264", VideoStreamType.H264.fourCC,
            "H265", VideoStreamType.H265.fourCC,
            "AV1", VideoStreamType.AV01.fourCC);

    /**
     * Maps every HdcpLevel to the string sent as the device hdcpLevel.
     */
    @Nonnull
    public static final Map<HdcpLevel, String> HDCP_LEVEL_MAP;
    static {
        // Read once when the class initializes, so a later change to this config value does not
        // reach the map.
        final String hdcpLevelForNoHdcpInputDevice =
                PlaybackResourcesV2Config.SingletonHolder.INSTANCE.mHdcpLevelForNoHdcpInputDevice.getValue();
        // NO_HDCP_SUPPORT and LOCAL_DISPLAY share the configured value, so changing that config
        // changes both entries.
        final ImmutableMap<HdcpLevel, String> map = new ImmutableMap.Builder<HdcpLevel, String>()
                .put(HdcpLevel.NO_HDCP_SUPPORT, hdcpLevelForNoHdcpInputDevice)
                .put(HdcpLevel.LOCAL_DISPLAY, hdcpLevelForNoHdcpInputDevice)
                .put(HdcpLevel.HDCP_1_0, "1.1")
                .put(HdcpLevel.HDCP_2_0, "2.0")
                .put(HdcpLevel.HDCP_2_1, "2.1")
                .put(HdcpLevel.HDCP_2_2, "2.2")
                .build();
        // Validates the map against the whole HdcpLevel enum at class load, so adding a constant
        // without an entry here is meant to fail before any request is built.
        Preconditions2.checkFullKeyMapping(HdcpLevel.class, map);
        HDCP_LEVEL_MAP = map;
    }

    /**
     * Gathers its collaborators from process-wide singletons instead of taking them as arguments,
     * then null-checks each before storing it.
     */
    public SyeUrlsParamsCreator() {
        // Blocks until the external parameter holder is initialized, because its fields are read
        // right after and would not be ready before that.
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        final RendererSchemeController rendererSchemeController =
                PlayerResourcesExternalParamHolder.mRendererSchemeController;
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        final PlaybackSupportEvaluator playbackSupportEvaluator =
                PlayerResourcesExternalParamHolder.mPlaybackSupportEvaluator;
        final AVODServiceConfig avodServiceConfig = AVODServiceConfig.SingletonHolder.INSTANCE;
        final MediaSystem mediaSystem = MediaSystem.Holder.sInstance;
        final DeviceIdentity deviceIdentity =
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity();
        final PlaybackResourcesV2Config playbackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;
        final MediaSystemSharedDependencies sharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // The HDCP provider is taken from the shared dependencies only after this initialization
        // check.
        sharedDependencies.mInitializationLatch.checkInitialized();
        final HdcpLevelProvider hdcpLevelProvider = sharedDependencies.mHdcpLevelProvider;
        final MediaQualityConfig mediaQualityConfig = MediaQualityConfig.INSTANCE;

        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mMediaSystem = Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
        mHdcpLevelProvider = Preconditions.checkNotNull(hdcpLevelProvider, "hdcpLevelProvider");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
    }

    /**
     * Builds the Ads block before the Device block; both must be set because build() null-checks
     * them.
     */
    @Override
    public ResourceParams create() throws ContentException {
        final SyeUrlsParams.Builder syeUrlsParamsBuilder = new SyeUrlsParams.Builder();

        syeUrlsParamsBuilder.setAds(createAdsParams());
        syeUrlsParamsBuilder.setDevice(createSyeUrlsDeviceParams());

        return syeUrlsParamsBuilder.build();
    }

    /**
     * Returns max bitrate supported by client, derived from the max supported resolution band and the
     * supported codecs.
     */
    private int getMaxBitrateBps() {
        // Built from the band's minimum width and height, e.g. ULTRA_HD gives that band's smallest
        // dimensions, and the caps are looked up for that size.
        final ResolutionBand maxResolution = getMaxPlaybackResolution();
        // Use maxResolution as reference resolution to get the highest bitrate cap
        final VideoResolution referenceResolution = new VideoResolution(
                maxResolution.getMinWidth(), maxResolution.getMinHeight(), -1.0);
        // Stays 0 when the override list is empty or holds no codec known to
        // PRS_CODEC_OVERRIDE_TO_FOURCC_MAP, so 0 is sent as maxBitrateBps.
        int maxBitrateBps = 0;
        for (final String codecOverride :
                mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(getCurrentRendererScheme())) {
            // Codec names missing from the map are skipped, e.g. for ["H264", "H265", "VP9"] only
            // the first two are looked up.
            final String fourCC = PRS_CODEC_OVERRIDE_TO_FOURCC_MAP.get(codecOverride);
            if (fourCC != null) {
                // Keeps the highest HIGH-quality cap across codecs, e.g. caps of 8,000,000 for
                // H264 and 6,000,000 for H265 give 8,000,000.
                maxBitrateBps = Math.max(maxBitrateBps,
                        mMediaQualityConfig.getVideoStreamingBitrateCap(
                                MediaQuality.HIGH, referenceResolution, fourCC));
            }
        }

        return maxBitrateBps;
    }

    /**
     * Asks the controller with both arguments null and keeps only the scheme type; nothing is
     * cached, so each call makes a fresh query.
     */
    @Nonnull
    public final RendererSchemeType getCurrentRendererScheme() {
        return mRendererSchemeController.getRendererScheme(null, null).getSchemeType();
    }

    /**
     * Checks UHD first, then HD, so a device that supports both reports ULTRA_HD and one that
     * supports neither falls back to SD.
     */
    @Nonnull
    public final ResolutionBand getMaxPlaybackResolution() {
        final RendererSchemeType rendererSchemeType = getCurrentRendererScheme();

        if (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)) {
            return ResolutionBand.ULTRA_HD;
        } else if (mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType)) {
            return ResolutionBand.HD_1080P;
        } else {
            return ResolutionBand.SD;
        }
    }

    /**
     * The advertising ID may be null, which Ads accepts, and the DAI flag is always sent as the
     * fixed string shown.
     */
    @Nonnull
    private SyeUrlsParams.Ads createAdsParams() {
        final AdvertisingInfo adsInfo = ClientResourcesAndParams.getAdvertisingInfo();
        return new SyeUrlsParams.Ads(adsInfo.mAdId, adsInfo.mIsOptOut, "DAI_SUPPORTED");
    }

    /**
     * Several fields call getCurrentRendererScheme() separately, so each one is evaluated against
     * the scheme type current at that call.
     */
    @Nonnull
    private SyeUrlsParams.Device createSyeUrlsDeviceParams() {
        final ResolutionBand maxResolution = getMaxPlaybackResolution();

        // Sends 0 instead of the app major version when software version reporting is disabled for
        // Sye.
        final int softwareVersion =
                PlaybackResourcesV2Config.SingletonHolder.INSTANCE.mIsSoftwareVersionEnabledForSye.getValue()
                        .booleanValue()
                ? mDeviceIdentity.getAppMajorVersion()
                : 0;

        // Arguments follow the Device constructor order, which is alphabetical by JSON key; height
        // comes before width here, so the band's height and width must stay in that order.
        return new SyeUrlsParams.Device(
                (ParamsCreatorUtils.getDeviceCategory(mDeviceIdentity)),
                mDeviceIdentity.getAppVersionName(),
                mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(getCurrentRendererScheme()),
                Build.MODEL,
                mPlaybackSupportEvaluator.isHdrSupported(getCurrentRendererScheme())
                        ? mPlaybackSupportEvaluator.getSupportedHdrFormats(getCurrentRendererScheme())
                        : ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None),
                "fmw:" + Build.VERSION.SDK + "-app:" + mDeviceIdentity.getAppVersionName(),
                getCurrentFrameRateSupport(),
                HDCP_LEVEL_MAP.get(mHdcpLevelProvider.getCurrentHdcpLevel()),
                Build.MANUFACTURER,
                getMaxBitrateBps(),
                maxResolution.getMinHeight(), maxResolution.getMinWidth(),
                "Android", Build.VERSION.RELEASE,
                "Android", mMediaSystem.mPlayerName,
                softwareVersion);
    }

    /**
     * Returns a fresh mutable list that always starts with the Standard rate.
     */
    private List<String> getCurrentFrameRateSupport() {
        final RendererSchemeType rendererSchemeType = getCurrentRendererScheme();

        final List<String> supportedFrameRates = new ArrayList<>();
        supportedFrameRates.add(PlaybackResourceServiceConstants.VideoFrameRate.Standard.toString());

        // High is added only when a frame-rate setting is on (the service override or the HFR
        // config) and the scheme supports at least one of UHD, HDR or HD. For example, an SD-only
        // device with HFR enabled still reports only Standard.
        if ((mAVODServiceConfig.isVideoFrameRateOverrideEnabled()
                || mPlaybackResourcesV2Config.mIsHFREnabled.getValue().booleanValue())
                && (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)
                        || mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType)
                        || mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType))) {
            supportedFrameRates.add(PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        return supportedFrameRates;
    }

    /**
     * Top-level request body; Jackson writes the getters below as the "ads" and "device" keys.
     */
    public static class SyeUrlsParams implements ResourceParams {
        // The object keys are listed in alphabetical order
        @Nonnull
        public final Ads mAds;
        @Nonnull
        public final Device mDevice;

        /**
         * Private, so instances come only from Builder.build(); both parts are required.
         */
        private SyeUrlsParams(@Nonnull final Ads ads,
                      @Nonnull final Device device) {
            mAds = Preconditions.checkNotNull(ads, "ads");
            mDevice = Preconditions.checkNotNull(device, "device");
        }

        @JsonProperty("ads")
        @Nonnull
        public Ads getAds() {
            return mAds;
        }

        @JsonProperty("device")
        @Nonnull
        public Device getDevice() {
            return mDevice;
        }

        /**
         * Mutable holder filled by create(); its setters and build() are package-private.
         */
        public static class Builder {

            public Ads mAds;
            public Device mDevice;

            public Builder() { /* Empty */ }

            void setAds(Ads ads) {
                mAds = ads;
            }

            void setDevice(Device device) {
                mDevice = device;
            }

            /**
             * Throws NullPointerException if either part was left unset, because the constructor
             * null-checks both.
             */
            SyeUrlsParams build() {
                return new SyeUrlsParams(mAds, mDevice);
            }
        }

        /**
         * Advertising part of the request: serialized as advertisingId, optOutAdTracking and
         * supportsDai.
         */
        public static class Ads {
            @Nullable
            public final String mAdvertisingId;
            public final boolean mOptOutAdTracking;
            @Nonnull
            public final String mSupportsDai;

            public Ads(@Nullable final String advertisingId, final boolean optOutAdTracking,
                    @Nonnull final String supportsDai) {
                mAdvertisingId = advertisingId;
                mOptOutAdTracking = optOutAdTracking;
                mSupportsDai = Preconditions.checkNotNull(supportsDai, "supportsDai");
            }

            @JsonProperty("advertisingId")
            @Nullable
            public String getAdvertisingId() {
                return mAdvertisingId;
            }

            @JsonProperty("supportsDai")
            @Nonnull
            public String getSupportsDai() {
                return mSupportsDai;
            }

            @JsonProperty("optOutAdTracking")
            public boolean isOptOutAdTracking() {
                return mOptOutAdTracking;
            }
        }

        public static class Device {
            // The object keys are listed in alphabetical order
            @Nonnull
            public final String mCategory;
            @Nonnull
            public final String mClientVersion;
            @Nonnull
            public final List<String> mCodecs;
            @Nonnull
            public final String mDeviceModel;
            @Nonnull
            public final List<PlaybackResourceServiceConstants.HdrFormat> mDynamicRangeFormats;
            @Nonnull
            public final String mFirmware;
            @Nonnull
            public final List<String> mFrameRates;
            @Nonnull
            public final String mHdcpLevel;
            @Nonnull
            public final String mManufacturer;
            /**
             * Highest codec bitrate cap found by getMaxBitrateBps(), or 0 when no known codec is
             * reported.
             */
            public final int mMaxBitrateBps;
            /**
             * Taken from the minimum height and width of the maximum resolution band.
             */
            public final int mMaxResolutionHeight;
            public final int mMaxResolutionWidth;
            @Nonnull
            public final String mOperatingSystemName;
            @Nonnull
            public final String mOperatingSystemVersion;
            @Nonnull
            public final String mPlatform;
            @Nonnull
            public final String mPlayerType;
            /**
             * App major version, or 0 when software version reporting is disabled.
             */
            public final int mSoftwareVersion;

            /**
             * The reference-typed arguments are null-checked and each list is stored as the
             * reference passed in; the int fields take any value.
             */
            public Device(@Nonnull final String category,
                          @Nonnull final String clientVersion,
                          @Nonnull final List<String> codecs,
                          @Nonnull final String deviceModel,
                          @Nonnull final List<PlaybackResourceServiceConstants.HdrFormat> dynamicRangeFormats,
                          @Nonnull final String firmware,
                          @Nonnull final List<String> frameRates,
                          @Nonnull final String hdcpLevel,
                          @Nonnull final String manufacturer,
                          final int maxBitrateBps,
                          final int maxResolutionHeight,
                          final int maxResolutionWidth,
                          @Nonnull final String operatingSystemName,
                          @Nonnull final String operatingSystemVersion,
                          @Nonnull final String platform,
                          @Nonnull final String playerType,
                          final int softwareVersion) {
                mCategory = Preconditions.checkNotNull(category, "category");
                mClientVersion = Preconditions.checkNotNull(clientVersion, "clientVersion");
                mCodecs = Preconditions.checkNotNull(codecs, "codecs");
                mDeviceModel = Preconditions.checkNotNull(deviceModel, "deviceModel");
                mDynamicRangeFormats = Preconditions.checkNotNull(dynamicRangeFormats, "dynamicRangeFormats");
                mFirmware = Preconditions.checkNotNull(firmware, "firmware");
                mFrameRates = Preconditions.checkNotNull(frameRates, "frameRates");
                mHdcpLevel = Preconditions.checkNotNull(hdcpLevel, "hdcpLevel");
                mManufacturer = Preconditions.checkNotNull(manufacturer, "frameRates");
                mMaxBitrateBps = maxBitrateBps;
                mMaxResolutionHeight = maxResolutionHeight;
                mMaxResolutionWidth = maxResolutionWidth;
                mOperatingSystemName = Preconditions.checkNotNull(operatingSystemName, "operatingSystemName");
                mOperatingSystemVersion = Preconditions.checkNotNull(operatingSystemVersion, "operatingSystemVersion");
                mPlatform = Preconditions.checkNotNull(platform, "platform");
                mPlayerType = Preconditions.checkNotNull(playerType, "playerType");
                mSoftwareVersion = softwareVersion;
            }

            @JsonProperty("category")
            @Nonnull
            public String getCategory() {
                return mCategory;
            }

            @JsonProperty("clientVersion")
            @Nonnull
            public String getClientVersion() {
                return mClientVersion;
            }

            @JsonProperty("codecs")
            @Nonnull
            public List<String> getCodecs() {
                return mCodecs;
            }

            @JsonProperty("deviceModel")
            @Nonnull
            public String getDeviceModel() {
                return mDeviceModel;
            }

            @JsonProperty("dynamicRangeFormats")
            @Nonnull
            public List<PlaybackResourceServiceConstants.HdrFormat> getDynamicRangeFormats() {
                return mDynamicRangeFormats;
            }

            @JsonProperty("firmware")
            @Nonnull
            public String getFirmware() {
                return mFirmware;
            }

            @JsonProperty("frameRates")
            @Nonnull
            public List<String> getFrameRates() {
                return mFrameRates;
            }

            @JsonProperty("hdcpLevel")
            @Nonnull
            public String getHdcpLevel() {
                return mHdcpLevel;
            }

            @JsonProperty("manufacturer")
            @Nonnull
            public String getManufacturer() {
                return mManufacturer;
            }

            @JsonProperty("maxBitrateBps")
            public int getMaxBitrateBps() {
                return mMaxBitrateBps;
            }

            @JsonProperty("maxResolutionHeight")
            public int getMaxResolutionHeight() {
                return mMaxResolutionHeight;
            }

            @JsonProperty("maxResolutionWidth")
            public int getMaxResolutionWidth() {
                return mMaxResolutionWidth;
            }

            @JsonProperty("operatingSystemName")
            @Nonnull
            public String getOperatingSystemName() {
                return mOperatingSystemName;
            }

            @JsonProperty("operatingSystemVersion")
            @Nonnull
            public String getOperatingSystemVersion() {
                return mOperatingSystemVersion;
            }

            @JsonProperty("platform")
            @Nonnull
            public String getPlatform() {
                return mPlatform;
            }

            @JsonProperty("playerType")
            @Nonnull
            public String getPlayerType() {
                return mPlayerType;
            }

            @JsonProperty("softwareVersion")
            public int getSoftwareVersion() {
                return mSoftwareVersion;
            }
        }
    }
}
