/*
 * Builds one set of video quality limits for playback, with every config key prefixed by the
 * packageName passed in, so instances built with different prefixes read different keys. Bandwidth
 * values and the minimum bitrate and resolutions are plain integer configs. The highest bitrate
 * and the maximum width and height are set per third-party device profile, with larger defaults
 * for the UHD profiles than for the HD and HDR ones, and are then exposed as ordinary integer
 * config values. After construction the getters only read values; no field is reassigned.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DataUnit;

/**
 * Config class to handle pluggable third party video quality settings.
 */
public class VideoQualityConfig extends MediaConfigBase {

    /** 1080p resolution band width */
    private static final Integer DEFAULT_MAX_HD_HORIZONTAL_RESOLUTION = VideoResolution.ResolutionBand.HD_1080P.getMinWidth();

    /** 4K UHD resolution band width */
    private static final Integer DEFAULT_MAX_UHD_HORIZONTAL_RESOLUTION = VideoResolution.ResolutionBand.ULTRA_HD.getMinWidth();

    /** 1080p resolution band height */
    private static final Integer DEFAULT_MAX_HD_VERTICAL_RESOLUTION = VideoResolution.ResolutionBand.HD_1080P.getMinHeight();

    /** 4K UHD resolution band height */
    private static final Integer DEFAULT_MAX_UHD_VERTICAL_RESOLUTION = VideoResolution.ResolutionBand.ULTRA_HD.getMinHeight();

    /**
     * Hard-coded default bitrate caps for HD and UHD profiles.
     */
    private static final Integer DEFAULT_MAX_HD_PLAYABLE_BITRATE = 10000000;
    /**
     * Across the seven profiles, UHD_HDR and UHD_HDR_AV1 default to 15,000,000 and the five HD and
     * HDR profiles default to 10,000,000.
     */
    private static final Integer DEFAULT_MAX_UHD_PLAYABLE_BITRATE = 15000000;

    private final ConfigurationValue<Integer> mMaxBandwidth;
    private final ConfigurationValue<Integer> mMaxBandwidthHistoryCount;
    /**
     * This field and the two maximum resolution fields hold the adapters returned by
     * asConfigValue, so their getters read them through the same getValue call as the plain
     * integer values.
     */
    private final ConfigurationValue<Integer> mHighestPlayableBitrate;
    private final ConfigurationValue<Integer> mLowestPlayableBitrate;
    private final ConfigurationValue<Integer> mMaximumPlayableVerticalResolution;
    private final ConfigurationValue<Integer> mMinimumPlayableVerticalResolution;
    private final ConfigurationValue<Integer> mMaximumPlayableHorizontalResolution;
    private final ConfigurationValue<Integer> mMinimumPlayableHorizontalResolution;

    /**
     * @param device device configuration supplying the default maximum screen dimensions
     * @param packageName prefix for all config keys of this instance
     */
    public VideoQualityConfig(final DeviceConfiguration device, final String packageName) {

        // The key is packageName + "_maxBandWidth", with a capital W. The default is the bit count
        // of 2.0 megabytes as DataUnit defines it, cast to int.
        mMaxBandwidth = newIntConfigValue(packageName + "_maxBandWidth", (int)DataUnit.MEGABYTES.toBits(2.0F));
        // Defaults to 10 samples. For example, with prefix "abc" the key read is
        // "abc_maxBandwidthHistoryCount".
        mMaxBandwidthHistoryCount = newIntConfigValue(packageName + "_maxBandwidthHistoryCount", 10);

        // Seven profile entries: HD, HD_HEVC, HD_AV1, HDR and HDR_AV1 get 10,000,000, and the two
        // UHD_HDR profiles get 15,000,000. 10,000,000 is also passed as the separate default
        // argument, and the integer result parser is given for profile results.
        mHighestPlayableBitrate = new WhitelistBlacklistAvailabilityProfileConfig<>(
                packageName + "_highestPlayableBitrate", ThirdPartyConfigurationProfile.getInstance(),
                WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD, DEFAULT_MAX_HD_PLAYABLE_BITRATE),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC, DEFAULT_MAX_HD_PLAYABLE_BITRATE),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1, DEFAULT_MAX_HD_PLAYABLE_BITRATE),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR, DEFAULT_MAX_HD_PLAYABLE_BITRATE),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1, DEFAULT_MAX_HD_PLAYABLE_BITRATE),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR, DEFAULT_MAX_UHD_PLAYABLE_BITRATE),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1, DEFAULT_MAX_UHD_PLAYABLE_BITRATE)),
                DEFAULT_MAX_HD_PLAYABLE_BITRATE, ProfileConfigParser.IntProfileResultParser.getResultParser(), false).asConfigValue();
        // Defaults to 0, the lowest value a bitrate can take.
        mLowestPlayableBitrate = newIntConfigValue(packageName + "_lowestPlayableBitrate", 0);

        // UHD_HDR and UHD_HDR_AV1 default to the ULTRA_HD band's minimum height, and the other
        // five profiles to the HD_1080P band's minimum height. The separate default argument is
        // the device's screen height, read once when this constructor runs.
        mMaximumPlayableVerticalResolution = new WhitelistBlacklistAvailabilityProfileConfig<>(
                packageName + "_maximumPlayableVerticalResolution", ThirdPartyConfigurationProfile.getInstance(),
                WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD, DEFAULT_MAX_HD_VERTICAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC, DEFAULT_MAX_HD_VERTICAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1, DEFAULT_MAX_HD_VERTICAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR, DEFAULT_MAX_HD_VERTICAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1, DEFAULT_MAX_HD_VERTICAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR, DEFAULT_MAX_UHD_VERTICAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1, DEFAULT_MAX_UHD_VERTICAL_RESOLUTION)),
                device.getScreenHeight(), ProfileConfigParser.IntProfileResultParser.getResultParser(), false)
                .asConfigValue();
        mMinimumPlayableVerticalResolution = newIntConfigValue(packageName + "_minimumPlayableVerticalResolution", 0);

        // Mirrors the vertical setup on the width axis: ULTRA_HD or HD_1080P band minimum widths
        // per profile, and the device's screen width, read at construction, as the separate
        // default argument.
        mMaximumPlayableHorizontalResolution = new WhitelistBlacklistAvailabilityProfileConfig<>(
                packageName + "_maximumPlayableHorizontalResolution", ThirdPartyConfigurationProfile.getInstance(),
                WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD, DEFAULT_MAX_HD_HORIZONTAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC, DEFAULT_MAX_HD_HORIZONTAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1, DEFAULT_MAX_HD_HORIZONTAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR, DEFAULT_MAX_HD_HORIZONTAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1, DEFAULT_MAX_HD_HORIZONTAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR, DEFAULT_MAX_UHD_HORIZONTAL_RESOLUTION),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1, DEFAULT_MAX_UHD_HORIZONTAL_RESOLUTION)),
                device.getScreenWidth(), ProfileConfigParser.IntProfileResultParser.getResultParser(), false)
                .asConfigValue();
        // Both minimum resolutions default to 0 and, unlike the maximums, have no per-profile
        // values.
        mMinimumPlayableHorizontalResolution = newIntConfigValue(packageName + "_minimumPlayableHorizontalResolution", 0);
    }

    /**
     * @return Highest playable bitrate. Defaults depend on the device profile
     */
    public int getHighestPlayableBitrate() {
        // Unboxes the adapter's Integer into an int.
        return mHighestPlayableBitrate.getValue();
    }

    /**
     * @return Lowest playable bitrate. Default to 0
     */
    public int getLowestPlayableBitrate() {
        return mLowestPlayableBitrate.getValue();
    }

    /**
     * @return Maximum bandwidth in bits. Default to 2 megabytes expressed in bits
     */
    public int getMaxBandwidth() {
        // The value is a bit count; the default comes from the 2.0 megabyte conversion in the
        // constructor.
        return mMaxBandwidth.getValue();
    }


    /**
     * @return getMaxBandwidthHistoryCount Maximum number of bandwidth samples that will
     *          be factored in to any average bandwidth calculation
     */
    public int getMaxBandwidthHistoryCount() {
        return mMaxBandwidthHistoryCount.getValue();
    }

    /**
     * @return Maximum resolution width. Default to the device screen width
     */
    public int getMaximumPlayableHorizontalResolution() {
        // The default comes from the device profile's band width, with the screen width as the
        // separate default argument.
        return mMaximumPlayableHorizontalResolution.getValue();
    }

    /**
     * @return Maximum resolution height. Default to the device screen height
     */
    public int getMaximumPlayableVerticalResolution() {
        // Same as the horizontal maximum but for height, with the screen height as the separate
        // default argument.
        return mMaximumPlayableVerticalResolution.getValue();
    }

    /**
     * @return Minimum resolution width. Default to 0
     */
    public int getMinimumPlayableHorizontalResolution() {
        return mMinimumPlayableHorizontalResolution.getValue();
    }

    /**
     * @return Minimum resolution height. Default to 0
     */
    public int getMinimumPlayableVerticalResolution() {
        return mMinimumPlayableVerticalResolution.getValue();
    }

}
