/*
 * Holds the trickplay settings as configuration values declared under the
 * "com.amazon.avod.trickplay" prefix, reached through a lazily created singleton in
 * SingletonHolder. The constructor declares each value with a key, a default and a ConfigType, and
 * stores in public fields the values that are read back. The two getters return the current values
 * of the parse memory settings. The desired frame resolution is chosen per playback profile, using
 * the strings carried by FrameImageResolution.
 */
package com.amazon.avod.playbackclient.trickplay;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

/**
 * Configuration parameters related to trickplay.
 */
public class TrickplayConfig extends ConfigBase {
    // The image resolutions of trickplay frames.
    public enum FrameImageResolution {
        /**
         * mParamValue is the exact string used as this resolution's config value, so P480
         * contributes "480p" and P720 contributes "720p".
         */
        P480("480p"),
        P720("720p");
        public final String mParamValue;

        FrameImageResolution(final String paramValue) {
            mParamValue = paramValue;
        }
    }

    /** Holder for lazy initialization of the singleton. */
    public static class SingletonHolder {
        /**
         * The JVM initializes SingletonHolder, and so builds this instance, only on the first
         * access to INSTANCE, which defers the work and makes creation thread safe without
         * explicit locking.
         */
        public static final TrickplayConfig INSTANCE = new TrickplayConfig();

        private SingletonHolder() {}
    }

    public int getMaxTrickplayParseMemoryBytes() {
        return mMaxParseMemoryBytes.getValue();
    }

    /**
     * Returns the INTERNAL TrickplayIterationMaxByteAllocation value, which is 1024 until
     * something sets it.
     */
    public int getPreviousMaxAllocation() {
        return mLastParseMemoryMaxBytes.getValue();
    }

    public final ConfigurationValue<Boolean> mIsTrickplayEnabled;

    public final ConfigurationValue<Boolean> mIsTrickplayEnabledOverWan;

    public final ConfigurationValue<String> mDesiredResolution;

    public final ConfigurationValue<Boolean> mShouldUseDeviceResolution;

    public final ConfigurationValue<Integer> mMaxParseMemoryBytes;

    /**
     * The largest amount of bytes used to store trickplay information (including next/previous frame)
     * in a subsequent iteration of playback.
     */
    public final ConfigurationValue<Integer> mLastParseMemoryMaxBytes;

    /**
     * Constructs and initializes various trickplay config parameters.
     */
    private TrickplayConfig() {
        super("com.amazon.avod.trickplay");

        newStringConfigValue("lastPlayedFrameImages_relativePath", "lastPlayedFrameImages", ConfigType.INTERNAL);
        mIsTrickplayEnabled = newBooleanConfigValue("IsTrickplayEnabled", true, ConfigType.SERVER);
        mIsTrickplayEnabledOverWan = newBooleanConfigValue("IsTrickplayEnabledOverWAN", true, ConfigType.SERVER);
        // Each of the seven listed HD, HDR and UHD profiles defaults to "720p", and "480p" is
        // passed as a separate string value. Results are parsed as strings, and asConfigValue
        // exposes the whole profile lookup as a plain ConfigurationValue<String>.
        mDesiredResolution = new WhitelistBlacklistAvailabilityProfileConfig<String>(
                "TrickplayResolution",
                ThirdPartyConfigurationProfile.getInstance(),
                WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD, FrameImageResolution.P720.mParamValue),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC, FrameImageResolution.P720.mParamValue),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1, FrameImageResolution.P720.mParamValue),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR, FrameImageResolution.P720.mParamValue),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1, FrameImageResolution.P720.mParamValue),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR, FrameImageResolution.P720.mParamValue),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1, FrameImageResolution.P720.mParamValue)),
                FrameImageResolution.P480.mParamValue,
                ProfileConfigParser.StringProfileResultParser.getResultParser(),
                false
        ).asConfigValue();


        // This setting is off by default and typed SERVER; its current value is read through
        // mShouldUseDeviceResolution.
        mShouldUseDeviceResolution = newBooleanConfigValue(
                "playbackfeature_trickplay_useDeviceResolution", false, ConfigType.SERVER);

        newLongConfigValue("TrickplaySeekToSkipBackTimeMillis", 3000L, ConfigType.SERVER);

        // The parse limit defaults to 100000 bytes and is typed SERVER;
        // getMaxTrickplayParseMemoryBytes returns its current value.
        mMaxParseMemoryBytes = newIntConfigValue("TrickplayMaxParseBytes", 100000, ConfigType.SERVER);
        mLastParseMemoryMaxBytes = newIntConfigValue("TrickplayIterationMaxByteAllocation", 1024, ConfigType.INTERNAL);
    }
}
