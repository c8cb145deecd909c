/*
 * Callback contract for changes of audio route, which receives the parsed state.
 */
package app

import app.audio.AudioState

/**
 * Told when the audio route of [app.audio.AudioChangeMonitor] changes.
 */
interface AudioRouteListener {
    fun onAudioStateChanged(state: AudioState)
}
