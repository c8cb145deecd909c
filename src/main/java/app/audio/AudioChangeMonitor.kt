/*
 * Listens for HDMI audio plug broadcasts, maps each intent to an AudioState and tells the listener
 * only when that state differs from the one kept in state. The receiver is registered in the
 * constructor, so broadcasts can arrive as soon as the object exists.
 */
package app.audio

import app.AudioRouteListener
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

class AudioChangeMonitor(
    private val context: Context,
    private val listener: Listener
) {

    interface Listener {

    }

    private val receiverTag = "AudioCapReceiver"

    private val receiver: BroadcastReceiver = AudioReceiver()
    var state: AudioState = AudioState.UNKNOWN

    init {
        // The HDMI audio plug broadcast is sticky, so the current route arrives soon after registering.
        context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG))
    }

    inner class AudioReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            val newState = AudioState.fromIntent(intent)

            // Repeated broadcasts that report the same route stop here and notify nobody.
            if (newState != state) {
                state = newState
                (listener as AudioRouteListener).onAudioStateChanged(newState)
            }

        }
    }
}
