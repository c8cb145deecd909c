/*
 * Checks that an integer profile config is available for the device when the forced device profile
 * matches an entry in the config's default value.
 */
package com.amazon.avod.media.framework.config;

import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Availability of profile configs. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistBlacklistAvailabilityProfileConfigTest {
    @Before
    public void setUp() {
        // A fresh registry for each test, with the Robolectric application as its context, so
        // config reads start from a clean registry.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void integerConfigWithMatchingProfileTakesAvailabilityFromDefault() {
        final ThirdPartyConfigurationProfile profile = ThirdPartyConfigurationProfile.getInstance();
        // Forcing the HD profile makes the default value "HD:400;" hold an entry for this device,
        // with 0 as the fallback.
        profile.overrideDeviceProfile(ThirdPartyProfileName.HD);
        final WhitelistBlacklistAvailabilityProfileConfig<Integer> config =
                new WhitelistBlacklistAvailabilityProfileConfig<>("test_highestBitrate", profile, "HD:400;", 0,
                        ProfileConfigParser.IntProfileResultParser.getResultParser(), true);

        assertTrue(config.isAvailableForDevice());
    }
}
