/*
 * Checks that an image player showing a one-second image still reaches COMPLETED when it is sought
 * while playing. Time is driven by idling Robolectric's main looper.
 */
package com.amazon.avod.media.playback.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageVideoPlayerTest {

    @Test
    public void seekWhilePlayingStillCompletes() {
        final Context context = RuntimeEnvironment.getApplication();
        // The config registry and the shared context both get the Robolectric application before
        // the player is built from that shared context.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        final MediaSystemSharedContext shared = new MediaSystemSharedContext();
        shared.mAppContext = context;
        final ImageVideoPlayer player = new ImageVideoPlayer(shared);
        // What prepareAsync sets for a 1 s image.
        player.mDuration = TimeSpan.fromMilliseconds(1000);
        player.mCountdownTimer.set(1000);
        final FrameLayout parent = new FrameLayout(context);
        // The player is given a FrameLayout as the parent in its rendering settings.
        player.setRenderingSettings(new VideoRenderingSettings(parent, 0, false, false));

        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of play the position moves back to 200 ms, which leaves 800 ms of the 1000
        // ms image.
        player.seekTo(200);
        // Idling 1000 ms is more than those 800 ms, so the player must have completed by the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(GenericVideoPlayerState.COMPLETED, player.mStateTracker.mState);
    }
}
