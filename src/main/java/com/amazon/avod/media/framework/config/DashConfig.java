package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

import java.util.List;

/**
 * Config class for all DASH playback configuration values
 */
public class DashConfig extends MediaConfigBase {

    /**
     * Holder idiom: the JVM builds INSTANCE once, thread-safely, the first time getInstance()
     * touches this class.
     */
    public static final class SingletonHolder {
        private static final DashConfig INSTANCE = new DashConfig();

        private SingletonHolder() {}
    }

    public static DashConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * DashConfig key to enable validation of the parsed DASH manifest object graph
     */
    public static final String KEY_DASH_MANIFEST_VALIDATE_PARSED_OBJECT_GRAPH = "isDashManifestValidateParsedObjectGraphEnabled";

    private final ConfigurationValue<Boolean> mIsDashManifestValidateParsedObjectGraphEnabled;

    private final WhitelistBlacklistAvailabilityConfig mIsWidevineEnabled;

    private final ConfigurationValue<Boolean> mEnableSubtitlesForMultiperiodManifest;

    private final ConfigurationValue<List<String>> mValidAtmosSupplementalProperties;

    public DashConfig() {
        // Dash Manifest validation
        mIsDashManifestValidateParsedObjectGraphEnabled = newBooleanConfigValue(KEY_DASH_MANIFEST_VALIDATE_PARSED_OBJECT_GRAPH,
                false);

        // Widevine availability is resolved per third-party device profile. The listed HD, HEVC,
        // AV1, HDR and UHD profiles form the default profile set, and false is the fallback value
        // passed alongside it.
        mIsWidevineEnabled = new WhitelistBlacklistAvailabilityProfileConfig<>("playback_isWidevineEnabled",
                ThirdPartyConfigurationProfile.getInstance(),
                WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                        new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)), false,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false);

        // multiperiod support
        mEnableSubtitlesForMultiperiodManifest = newBooleanConfigValue("playback_enabledSubtitlesForMultiperiodManifest", false);

        // Each default entry is joined with ';' and split back on ';', so an entry must never
        // contain a semicolon. The commas inside these entries are kept because only ';' delimits.
        mValidAtmosSupplementalProperties = newSemicolonDelimitedStringListConfigurationValue("playback_validAtmosSupplementalProperty", new String[]{
            "tag:dolby.com,2014:dash:DolbyDigitalPlusExtensionType:2014,ec+3",
            "tag:dolby.com,2018:dash:EC3_ExtensionType:2018,JOC",
        });
    }

    /**
     * Get the config value, whether the parsed DASH manifest object graph should be validated.
     *
     * Defaults to false.
     */
    public boolean getIsDashManifestValidateParsedObjectGraphEnabled() {
        return mIsDashManifestValidateParsedObjectGraphEnabled.getValue();
    }

    /**
     * Returns a list of valid Atmos supplemental property strings.
     */
    public List<String> getValidAtmosSupplementalProperties() {
        return mValidAtmosSupplementalProperties.getValue();
    }

    /**
     * Get the config value, whether Subtitles support is enabled for multiperiod manifest
     */
    public boolean isSubtitlesForMultiperiodManifestEnabled() {
        return mEnableSubtitlesForMultiperiodManifest.getValue();
    }

    /**
     * Get the config value, whether Widevine is enabled
     * Defaults to false
     */
    public boolean isWidevineEnabled() {
        // Unlike the other getters, this asks the profile config whether the feature applies to
        // the current device, rather than reading a plain stored value.
        return mIsWidevineEnabled.isAvailableForDevice();
    }
}
