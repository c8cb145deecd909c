package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.profiles.ConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileResultParser;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A typed value, and for a Boolean config the availability, are taken from the device's profile
 * setting when one exists.
 * Otherwise availability comes from the lists and default, and the value from the string default.
 */
public class WhitelistBlacklistAvailabilityProfileConfig<T> extends WhitelistBlacklistAvailabilityConfig {

    private final ConfigurationValue<String> mDefaultConfigValueString;
    private final ConfigurationProfile mConfigurationProfile;
    private final T mDefaultValue;
    private final ProfileResultParser<T> mProfileResultParser;
    private final Map<String, String> mProfileSettingMap = new HashMap<String, String>();
    private String mProfileName;
    private String mProfileValue;

    private static final String PATTERN = "%s:%s;";

    public WhitelistBlacklistAvailabilityProfileConfig(final String prefix,
                                                       final ConfigurationProfile configurationProfile,
                                                       final String profileConfigValue,
                                                       final T defaultValue,
                                                       final ProfileResultParser<T> profileResultParser,
            final boolean deviceTypeDefaultAvailability) {
        super(prefix, deviceTypeDefaultAvailability);
        mConfigurationProfile = Preconditions.checkNotNull(configurationProfile, "configurationProfile");
        mDefaultValue = Preconditions.checkNotNull(defaultValue, "defaultValue");
        // This has the same key as the superclass boolean default. With no profile match, its
        // string is parsed by mProfileResultParser.
        mDefaultConfigValueString = super.newStringConfigValue(mPrefix, defaultValue.toString());
        mProfileResultParser = Preconditions.checkNotNull(profileResultParser, "profileResultParser");

        // A null profileConfigValue gives an empty default set, so only remote config can supply
        // profile settings.
        final String[] profileConfigValuesStringArray =
                profileConfigValue == null ? new String[0] : profileConfigValue.split(";");

        // Entries have the form "profileName:value", e.g. "HD:true;HDR:false"
        final ConfigurationValue<Set<String>> profileConfig =
                newSemicolonDelimitedStringSetConfigurationValue(mPrefix + "_profileConfig", profileConfigValuesStringArray);
        if (profileConfig != null) {
            for (final String profileSetting : profileConfig.getValue()) {
                // Every entry needs a ':'. "HD:true" maps HD to "true". An entry without ':' or
                // without a value is skipped, and text after a second ':' is dropped.
                final String[] profileNameValue = profileSetting.split(":");
                if (profileNameValue.length < 2) {
                    continue;
                }
                mProfileSettingMap.put(profileNameValue[0], profileNameValue[1]);
            }
        }
    }

    /**
     * Returns whether the device has a profile with a configured value
     */
    private boolean deviceHasProfile() {
        // The profile is re-read on every call, so an override or server change takes effect
        // without a new instance.
        updateProfileNameAndValue();
        return mProfileName != null && mProfileValue != null;
    }

    /**
     * The method updates the profile name and the value from the profile name setting from the profile
     */
    private void updateProfileNameAndValue() {
        String profileName = mConfigurationProfile.getDeviceProfileName();
        String profileValue = null;
        if (profileName != null) {
            // A profile name with no setting leaves the value null. deviceHasProfile then returns
            // false and the list logic applies.
            if (mProfileSettingMap.containsKey(profileName)) {
                profileValue = mProfileSettingMap.get(profileName);
            }
        } else {
            // deviceHasProfile would return false if mProfileName and mProfileValue are null
            mProfileName = null;
            mProfileValue = null;
            return;
        }

        mProfileName = profileName;
        mProfileValue = profileValue;

        if (mProfileValue != null) {
            // This lets containsKey/getConfigValue on the profile report which value this key
            // used. It runs only when a setting was found.
            mConfigurationProfile.record(mPrefix, mProfileValue);
        }
    }

    /**
     * Method generates a default profile configuration value of the form "name:value;" per entry
     *
     * @param thirdPartyProfileConfigDatas array of ThirdPartyProfileConfigData which holds the ThirdPartyProfileName and
     *                                     the corresponding value
     * @return the value for the configuration key
     */
    public static String generateDefaultProfileConfigValue(
            final ThirdPartyProfileConfigData... thirdPartyProfileConfigDatas) {
        // A null array returns "", and so does a call with no arguments.
        if (thirdPartyProfileConfigDatas == null) {
            return "";
        }

        final StringBuilder profileDefaultConfigValue = new StringBuilder();
        for (final ThirdPartyProfileConfigData thirdPartyProfileConfigData : thirdPartyProfileConfigDatas) {
            // The enum name and Locale.US keep the output parseable by the constructor. HD with
            // TRUE gives "HD:true;".
            profileDefaultConfigValue.append(String.format(Locale.US, PATTERN,
                    thirdPartyProfileConfigData.getThirdPartyProfileName().name(),
                    thirdPartyProfileConfigData.getValue()));
        }
        return profileDefaultConfigValue.toString();
    }

    /**
     * Returns the wrapped {@link ConfigurationValue}
     *
     * @return the actual value of the expected type of the {@link ConfigurationValue}
     */
    public ConfigurationValue<T> asConfigValue() {
        // Reads go through the profile or the string default, under key mPrefix. All write paths
        // are rejected.
        return new ConfigurationValue<T>(mPrefix, mDefaultValue,
                (Class<T>)mDefaultValue.getClass(),
                ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.SERVER)) {
            @Override
            public T getValue() {
                if (deviceHasProfile()) {
                        return mProfileResultParser.parse(mProfileValue);
                } else {
                    return mProfileResultParser.parse(mDefaultConfigValueString.getValue());
                }
            }

            @Override
            public void updateValue(final T newValue) {
                Preconditions2.failWeakly("Operation not supported.");
            }

            @Override
            public void updateValueString(final String newValueString) {
                Preconditions2.failWeakly("Operation not supported.");
            }

            // In case getValue(defaultValue) is called directly instead of through WhitelistBlacklistAvailabilityProfileConfig
            @Override
            public T getValue(final T defaultValue) {
                Preconditions2.failWeakly("Operation not supported.");
                // Callers get null here after the weak failure, so only getValue() gives a usable
                // result.
                return null;
            }
        };
    }

    @Override
    public boolean isAvailableForDevice() {
        if (deviceHasProfile() && mDefaultValue instanceof Boolean) {
            // Only a Boolean config takes availability from its profile setting. An Integer or
            // String setting is a value, not an availability, so the lists and default decide.
            Object profileValue = mProfileResultParser.parse(mProfileValue);
            return (boolean)profileValue;
        } else {
            return super.isAvailableForDevice();
        }
    }
}
