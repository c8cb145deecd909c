/*
 * Checks that setProtectionHeaderIfUnset accepts a second null header on the same
 * ContentSessionState and leaves the stored header null.
 */
package com.amazon.avod.content;

import static org.junit.Assert.assertNull;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Stopwatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** Session state kept across begin() calls of one content session. */
@RunWith(RobolectricTestRunner.class)
public class ContentSessionStateTest {
    @Before
    public void setUp() {
        // A new registry per test, pointed at the test application, keeps config state from one
        // test out of the next.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void clearContentProtectionHeaderCanBeSetAgainAfterRefresh() throws Exception {
        final VideoSpecification.Builder builder = VideoSpecification.newBuilder();
        builder.mTitleId = "title";
        builder.mAudioFormat = AudioFormat.STEREO;
        builder.mMediaQuality = MediaQuality.HIGHEST;
        // Manifest is a dynamic proxy whose every call returns null, and any method on it with a
        // primitive return type would throw NullPointerException on that null.
        final Manifest manifest = (Manifest) Proxy.newProxyInstance(Manifest.class.getClassLoader(),
                new Class<?>[] {Manifest.class}, (proxy, method, args) -> null);
        final ContentSessionState state = new ContentSessionState(builder.build(), manifest, Stopwatch.createUnstarted(),
                LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE, 0, null, PlayerBindState.UNATTACHED);

        // Clear content has no header; the begin() after a manifest refresh sets it again.
        state.setProtectionHeaderIfUnset(null, null);
        // The second call must not throw even though the first already ran, because an exception
        // here fails the test.
        state.setProtectionHeaderIfUnset(null, null);
        assertNull(state.mProtectionHeader.get());
    }
}
