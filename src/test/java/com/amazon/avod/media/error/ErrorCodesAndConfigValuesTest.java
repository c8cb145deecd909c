/*
 * Checks the string mappings of error codes and availability, then how AloysiusConfig reads
 * semicolon-separated list values. Prsv2ErrorCode.fromString matches names exactly and gives
 * Invalid for the wrong case or for null. AvailabilityStatus.toString adds the profile name only
 * when its third constructor argument is true. The second test binds a fresh ConfigRegistry to the
 * application and shows a list value falling back to its default until a string is written under
 * its key in the server preferences.
 */
package com.amazon.avod.media.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Error codes as the service and reports name them, and list-valued engine config values. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodesAndConfigValuesTest {
    @Test
    public void serviceErrorNamesMapExactlyAndUnknownOnesAreInvalid() {
        assertEquals(Prsv2ErrorCode.ConcurrencyLimitBreached, Prsv2ErrorCode.fromString("Denied.ConcurrencyLimitBreached"));
        assertEquals(Prsv2ErrorCode.PlaybackEnvelopeExpired, Prsv2ErrorCode.fromString("PlaybackEnvelope.Expired"));
        // Matching is case sensitive: lower-case "denied" is not a code and maps to Invalid rather
        // than throwing.
        assertEquals(Prsv2ErrorCode.Invalid, Prsv2ErrorCode.fromString("denied"));
        // Null input also gives Invalid.
        assertEquals(Prsv2ErrorCode.Invalid, Prsv2ErrorCode.fromString(null));
        assertEquals("NETWORK_ERROR", StandardErrorCode.NETWORK_ERROR.toReportableString());

        // Any profile works here. The first constant is taken, so the enum needs at least one.
        final ThirdPartyProfileName profile = ThirdPartyProfileName.values()[0];
        assertTrue(new AvailabilityStatus(AvailabilityCode.AVAILABLE).isAvailable());
        // DRM_UNPROVISIONED is not available, whatever extra arguments are given.
        assertFalse(new AvailabilityStatus(AvailabilityCode.DRM_UNPROVISIONED, 3, true).isAvailable());
        // With the flag true, the text is "AVAILABLE_" followed by the profile's enum name. With
        // the flag false, it is the code alone.
        assertEquals("AVAILABLE_" + profile.name(), new AvailabilityStatus(AvailabilityCode.AVAILABLE, profile, true).toString());
        assertEquals("AVAILABLE", new AvailabilityStatus(AvailabilityCode.AVAILABLE, profile, false).toString());
    }

    @Test
    public void semicolonListsTakeTheirDefaultsUntilTheServerSendsOne() {
        final Context context = RuntimeEnvironment.getApplication();
        // A fresh registry bound to the application, so the preferences written below are the ones
        // that are read.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        final AloysiusConfig config = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;

        // Defaults: the event type blocklist starts empty, and the restart list already holds
        // "LiveKeyRotation".
        assertTrue(config.mMediaEventTypeBlocklist.getValue().isEmpty());
        assertTrue(config.mPlaybackRestartAsStallEventBlockList.getValue().contains("LiveKeyRotation"));

        context.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit()
                .putString("playback.aloysius.media-event-type-blacklist", "Network;Weblab").commit();
        // The semicolon splits the stored string into two entries. The value is read after the
        // write, so it is not fixed at its first read.
        assertEquals(ImmutableSet.of("Network", "Weblab"), config.mMediaEventTypeBlocklist.getValue());
    }
}
