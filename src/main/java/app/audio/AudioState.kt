/*
 * Parses an HDMI audio plug broadcast into a three-way state, treating any other intent or plug
 * value as unknown.
 */
package app.audio

import android.content.Intent
import android.media.AudioManager

/**
 * Whether audio goes out over HDMI, as told by the HDMI audio plug broadcast.
 */
enum class AudioState {
    UNKNOWN,
    HDMI_PLUGGED,
    HDMI_UNPLUGGED;

    companion object {
        /**
         * For example, an HDMI plug intent without the state extra yields the fallback -1 and so
         * UNKNOWN.
         */
        fun fromIntent(intent: Intent): AudioState =
            if (intent.action != AudioManager.ACTION_HDMI_AUDIO_PLUG) UNKNOWN
            else when (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)) {
                1 -> HDMI_PLUGGED
                0 -> HDMI_UNPLUGGED
                else -> UNKNOWN
            }
    }
}
