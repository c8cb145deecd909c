/*
 * Checks that both the overridable and the fixed heuristics playback configs read the audio
 * adaptation set selection mode from a plain string map. Given NETWORK_HISTORY_BASED, each is
 * expected to report network-history-based selection as enabled. Both configs share the singleton
 * playback configs and one heuristic config built for a default device configuration.
 */
package com.amazon.avod.dash.config.miyagi;

import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.content.config.ClassifierConfig;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.collect.ImmutableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Heuristics playback values read from the configuration maps. */
@RunWith(RobolectricTestRunner.class)
public class HeuristicsPlaybackConfigTest {
    @Before
    public void setUp() {
        // Each test installs a new registry, with the Robolectric application as its context,
        // before any config is built.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void networkHistoryBasedAudioSelectionModeIsReportedAsEnabled() {
        // This is the only entry in the map both configs read.
        final Map<String, String> values =
                ImmutableMap.of("audioSelection_audioAdaptationSetSelectionMode", "NETWORK_HISTORY_BASED");
        // The same heuristic config instance goes to both configs under test.
        final SmoothStreamingHeuristicConfig heuristicConfig =
                SmoothStreamingHeuristicConfig.getInstance(new DeviceConfiguration());

        assertTrue(new OverridableHeuristicsPlaybackConfig(null, null, values, SmoothStreamingPlaybackConfig.INSTANCE,
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE, heuristicConfig, ClassifierConfig.INSTANCE)
                .isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled());
        assertTrue(new FixedHeuristicsPlaybackConfig(values, null, SmoothStreamingPlaybackConfig.INSTANCE,
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE, heuristicConfig)
                .isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled());
    }
}
