/*
 * Tests SyePlayer's audio handling with NativeSyePlayer's static methods taken over by a
 * Robolectric shadow, which the config registers and whose package it instruments. The shadow's
 * create records the player and makes fresh latches. Its poll signals that polling has begun,
 * blocks until the test lets it go, then feeds one audio sample to the player. The tests drain the
 * main looper, then count live decoders by reading the audio manager's private pipelines list
 * through reflection.
 */
package com.valvovik.sye.syeClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import app.audio.AudioManager2;
import com.valvovik.sye.syeClient.audio.SyeAudioSample;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.internal.NativeSyePlayer;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The live player's Java side, with the native player (not loadable on the JVM) stood in for by a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valvovik.sye.syeClient.internal", shadows = SyePlayerTest.ShadowNativeSyePlayer.class)
public class SyePlayerTest {
    /** The native player: its first poll waits until let go, then delivers the stream's first audio sample. */
    @Implements(NativeSyePlayer.class)
    public static class ShadowNativeSyePlayer {
        /**
         * Static because the shadowed methods are static; create resets all three fields, so each
         * new player starts with fresh latches.
         */
        static SyePlayer player;
        static CountDownLatch polling;
        static CountDownLatch letGo;

        @Implementation
        protected static long create(long configHandle, String baseUrl, String token, SyePlayer p) {
            player = p;
            polling = new CountDownLatch(1);
            letGo = new CountDownLatch(1);
            return 1;
        }

        @Implementation
        protected static void poll(long handle) {
            // Only the first poll blocks and delivers a sample; later polls return at once because
            // polling is already at zero.
            if (polling.getCount() == 0) return;
            polling.countDown();
            try {
                // Waits at most 10 seconds; on timeout, await returns false and the sample is
                // still delivered.
                letGo.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Delivered only after the wait, so a teardown made during the wait comes before this
            // sample.
            player.onAudioSample(new SyeAudioSample(true, 1, 2, 48000, 0L, "", new byte[8]));
        }
    }

    /** The first audio sample of a stream starts a decoder that stays in the queue, so later samples reach it. */
    @Test
    public void firstAudioSampleStartsADecoderThatStaysQueued() throws Exception {
        SyePlayer player = newPlayer();
        // The sample is delivered directly from the test thread, with no poll involved.
        player.onAudioSample(new SyeAudioSample(true, 1, 2, 48000, 0L, "", new byte[8]));
        // Runs any work the sample posted to the main looper before the pipelines are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // One pipeline: the decoder started by the first sample is still queued.
        assertEquals(1, pipelinesOf(player).size());
        player.teardown();
    }

    /** A teardown while a poll runs releases the audio decoder that poll's first sample starts. */
    @Test
    public void teardownDuringPollReleasesTheDecoderThePollStarts() throws Exception {
        SyePlayer player = newPlayer();
        CountDownLatch tornDown = new CountDownLatch(1);
        // The latch counts down when the player calls this listener, and the test waits on it as
        // the end of teardown.
        player.addListener(tornDown::countDown);
        player.playFromLive("channel");
        // Waits until the poll started by playFromLive is blocked on letGo, so the teardown below
        // runs while that poll is in progress.
        assertTrue(ShadowNativeSyePlayer.polling.await(10, TimeUnit.SECONDS));

        player.teardown();
        // Releasing the poll only after teardown delivers its sample after teardown has begun,
        // which is the order under test.
        ShadowNativeSyePlayer.letGo.countDown();
        assertTrue(tornDown.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // Zero pipelines: the decoder the late sample started has been released.
        assertEquals(0, pipelinesOf(player).size());
    }

    private static SyePlayer newPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        return new SyePlayer(new SyeSystem(new SyeDomain("https://frontend", "frontend"), "token"),
                new SyePlayerConfig(), new IErrorListener() {
                    @Override public void onError(SyePlayerError error, String message) {}
                    @Override public void onErrorRetry(SyePlayerError error, String message, int retryCount) {}
                }, activity);
    }

    private static List<?> pipelinesOf(SyePlayer player) throws Exception {
        // These fields are found by name at run time, so renaming audioManager or pipelines makes
        // the lookups throw NoSuchFieldException.
        Field audioManager = SyePlayer.class.getDeclaredField("audioManager");
        audioManager.setAccessible(true);
        Field pipelines = AudioManager2.class.getDeclaredField("pipelines");
        pipelines.setAccessible(true);
        return (List<?>) pipelines.get(audioManager.get(player));
    }
}
