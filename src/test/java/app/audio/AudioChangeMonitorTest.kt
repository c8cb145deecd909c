/*
 * Robolectric test of audio route reporting: it builds an AudioChangeMonitor on the test
 * application, sends an HDMI audio plug broadcast with plug state 1 and expects the listener to
 * have received HDMI_PLUGGED exactly once.
 */
package app.audio

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import app.AudioRouteListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioChangeMonitorTest {
    /** Plugging in HDMI audio after the monitor is made tells its listener the new route. */
    @Test
    fun hdmiPlugReachesTheListener() {
        val app = RuntimeEnvironment.getApplication()
        // Every state the listener gets is recorded, so the assertion also catches extra or
        // repeated callbacks.
        val states = mutableListOf<AudioState>()
        val listener = object : AudioChangeMonitor.Listener, AudioRouteListener {
            override fun onAudioStateChanged(state: AudioState) {
                states.add(state)
            }
        }
        AudioChangeMonitor(app, listener)

        app.sendBroadcast(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1))
        // Robolectric queues the broadcast on the main looper. Idling the looper delivers it
        // before the assertion, which would otherwise see an empty list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AudioState.HDMI_PLUGGED), states)
    }
}
