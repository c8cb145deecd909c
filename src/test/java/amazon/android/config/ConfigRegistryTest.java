/*
 * Checks how one time setting is resolved, in the order default, server preference, debug override
 * and back. The test installs a fresh ConfigRegistry singleton bound to the Robolectric
 * application and reads the same TimeConfigurationValue after each change. That shows the value is
 * looked up on every call rather than cached.
 */
package amazon.android.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.playbackclient.presentation.PresentationCacheConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engine config values: default, server value, debug override, unparsable server value. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRegistryTest {
    private static final String KEY = "playback_specStartTimeMatchThresholdMillis";

    @Test
    public void serverValueReplacesDefaultAndOverrideWins() {
        final Context context = RuntimeEnvironment.getApplication();
        // Replaces the shared instance, so values left by other tests cannot leak in.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        final TimeConfigurationValue threshold = PresentationCacheConfig.SingletonHolder.INSTANCE.mSpecStartTimeMatchThreshold;

        assertEquals(TimeSpan.fromSeconds(2), threshold.getValue());

        // A server value of "5000" is read as milliseconds and replaces the 2 s default.
        context.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit().putString(KEY, "5000").commit();
        assertEquals(TimeSpan.fromMilliseconds(5000), threshold.getValue());

        // A debug override of 7000 wins over the server's 5000.
        ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig(KEY, "7000");
        assertEquals(TimeSpan.fromMilliseconds(7000), threshold.getValue());

        ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.DEBUG_OVERRIDES).remove(KEY);
        // After the override is removed, the unparsable server value "soon" is ignored and the 2 s
        // default returns.
        context.getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE).edit().putString(KEY, "soon").commit();
        assertEquals(TimeSpan.fromSeconds(2), threshold.getValue());
    }
}
