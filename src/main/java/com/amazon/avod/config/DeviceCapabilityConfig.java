/*
 * Builds one shared set of device capability settings: HD and Ultra HD playback flags whose
 * defaults come from the device's third-party profile, plus server-typed boolean flags for Dolby
 * 5.1, Dolby Digital Plus with Atmos, WAN streaming and downloading. Every value is created in the
 * private constructor, and the single instance is reached through Singleton.INSTANCE, which the
 * JVM builds the first time the holder class is initialized. Playback flags are created before the
 * plain boolean flags, though none of them reads another.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

/**
 * <p>Base class to hold configuration required to set capabilities on the device</p>
 * <p>Default values set for various capabilities.</p>
 */
@Deprecated
public class DeviceCapabilityConfig extends ConfigBase {
    /**
     *  Singleton.
     */
    public static class Singleton {
        /**
         * Created once, when the holder class is first initialized, which the JVM performs
         * thread-safely; the field is not final, so code can assign it another instance.
         */
        public static DeviceCapabilityConfig INSTANCE = new DeviceCapabilityConfig();

        /**
         * The private constructor keeps the holder from being instantiated; it exists only to
         * carry INSTANCE.
         */
        private Singleton() {}
    }
    
    /**
     * Flag to enable Dolby 5.1 Capability
     */
    public final ConfigurationValue<Boolean> mSupportsDolby5dot1;
    
    /**
     * HD playback capability of the device, based on its third party profile.
     */
    public final WhitelistBlacklistAvailabilityConfig mCanPlayHD;
    
    /**
     * Ultra HD playback capability of the device, based on its third party profile.
     */
    public final WhitelistBlacklistAvailabilityConfig mCanPlayUltraHD;
    
    /**
     * Default constructor.
     */
    private DeviceCapabilityConfig() {
        // ConfigBase has to be constructed first, because every value below is made through
        // methods inherited from it, such as newBooleanConfigValue.
        super(DeviceCapabilityConfig.class.getName());
        
        // Set sensible default values
        mCanPlayHD = new WhitelistBlacklistAvailabilityProfileConfig<Boolean>(
                        "canPlayHD",
                        ThirdPartyConfigurationProfile.getInstance(),
                        // If the device is HD, HDR, or UHD capable, it can play HD
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)),
                        false, ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false);
        
        // The 1080p value lists the same seven profiles as canPlayHD, so any profile that yields
        // HD by default also yields 1080p.
        new WhitelistBlacklistAvailabilityProfileConfig<Boolean>(
                        "canPlay1080pHD",
                        ThirdPartyConfigurationProfile.getInstance(),
                        // If the device is HD, HDR, or UHD capable, it can play 1080P
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)),
                        false, ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false);
                
        // Only the two UHD profiles are listed, and both also appear in the canPlayHD list, so a
        // profile that yields Ultra HD by default also yields HD, while an HD-only or HDR-only
        // profile yields HD but not Ultra HD.
        mCanPlayUltraHD = new WhitelistBlacklistAvailabilityProfileConfig<Boolean>(
                        "canPlayUltraHD",
                        ThirdPartyConfigurationProfile.getInstance(),
                        // If the device is UHD capable, it can play UHD
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)),
                        false, ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false);
        
        // Dolby 5.1 and the Atmos flag below default to false, while WAN streaming and downloading
        // default to true; all four are typed SERVER.
        mSupportsDolby5dot1 = newBooleanConfigValue(
                "supportsDolby5dot1", false, ConfigType.SERVER);
        
        newBooleanConfigValue(
                "audio_isDolbyDigitalPlusWithAtmosSupported", false, ConfigType.SERVER);
        
        newBooleanConfigValue(
                "isWANStreamingSupported", true, ConfigType.SERVER);
                
        newBooleanConfigValue(
                "supportsDownloading", true, ConfigType.SERVER);
    }
}
