package com.amazon.avod.media.framework.config.profiles;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.internal.JacksonJsonConfigurationValue;

import android.os.Build;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance. It maps this device to a profile name from server config and records,
 * per config key, which profile value was applied.
 */
public class ThirdPartyConfigurationProfile implements ConfigurationProfile {

    private final static ThirdPartyConfigurationProfile INSTANCE = new ThirdPartyConfigurationProfile();
    private final Map<String, String> mConfigCaptureMap = new HashMap<String, String>();
    private JacksonJsonConfigurationValue<ThirdPartyProfile> mThirdPartyProfileConfigValue;
    private ThirdPartyProfileName mOverrideProfileName;
    private String mProfileName;

    public static ThirdPartyConfigurationProfile getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean containsKey(final String configKey) {
        Preconditions.checkNotNull(configKey, "configKey");
        return mConfigCaptureMap.containsKey(configKey);

    }

    @Override
    public String getConfigValue(final String configKey) {
        Preconditions.checkNotNull(configKey, "configKey");
        return mConfigCaptureMap.get(configKey);
    }

    /**
     * Gets the ThirdPartyProfile from the server configuration containing :
     *    profile name
     *    list of manufacturer and model associated with the profile
     *
     * @return profile name which matches the device
     */
    @Override
    public String getDeviceProfileName() {
        // Once set, the override takes precedence over server config. Nothing in this class clears
        // it.
        if (mOverrideProfileName != null) {
            return mOverrideProfileName.name();
        }

        // Creates a JacksonJsonConfigurationValue which holds the ThirdPartyProfile object
        if (mThirdPartyProfileConfigValue == null) {
            // Created lazily with a null default, so a missing server value yields a null profile
            // below.
            mThirdPartyProfileConfigValue = new JacksonJsonConfigurationValue<>(
                    "playback_3p_profile_3", null, ThirdPartyProfile.class, ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.SERVER), new ThirdPartyProfile.Parser());
        }

        final ThirdPartyProfile thirdPartyProfile = mThirdPartyProfileConfigValue.getValue();
        // This returns without touching mProfileName.
        if (thirdPartyProfile == null) {
            return null;
        }

        // gets the map which holds ThirdPartyProfileName with corresponding devices
        final Map<ThirdPartyProfileName, String> thirdPartyProfileStringMap = thirdPartyProfile.getProfileMap();

        // String which identifies the unique devices by comparing with values of the profile map
        final String deviceModelVendor = (Build.MANUFACTURER + " " + Build.MODEL).trim();

        /*traverses through the map and if deviceModelVendor matches the value among the profiles
         then returns the profile name(SD, HD, HEVC, HDR, etc.) else returns the previously found name
         */
        for (final Map.Entry<ThirdPartyProfileName, String> thirdPartyProfileNameStringEntry : thirdPartyProfileStringMap
                .entrySet()) {
            for (final String manufacturerModel : thirdPartyProfileNameStringEntry.getValue().split(";")) {
                if (manufacturerModel.trim().equalsIgnoreCase(deviceModelVendor)) {
                    // If a device is listed under several profiles, the first in the map's
                    // iteration order wins.
                    mProfileName =  thirdPartyProfileNameStringEntry.getKey().getValue();
                    return mProfileName;
                }
            }

        }
        // With no match, the name found on an earlier call is returned. A device dropped from
        // every list therefore keeps its last profile.
        return mProfileName;

    }

    /**
     * @param thirdPartyProfileName profile name to override
     */
    public void overrideDeviceProfile(final ThirdPartyProfileName thirdPartyProfileName) {
        // This is logged before the null check, so a null argument is logged and then throws.
        DLog.warnf("ThirdPartyConfigurationProfile setting profile override: %s", thirdPartyProfileName);
        Preconditions.checkNotNull(thirdPartyProfileName, "overrideProfile");
        mOverrideProfileName = thirdPartyProfileName;
    }

    /**
     * @param configKey the key of the configuration which is requested
     * @param profileValue the corresponding value of the configuration based on profile
     */
    @Override
    public void record(final String configKey, final String profileValue) {
        Preconditions.checkNotNull(configKey, "configKey");
        Preconditions.checkNotNull(profileValue, "profileValue");
        mConfigCaptureMap.put(configKey, profileValue);
    }
}
