/*
 * Drives an AudioFocusManager through an AudioFocusChangeListener under Robolectric and checks
 * which callbacks of its event listener fire, and in what order, after a sequence of focus
 * changes.
 */
package com.amazon.imdb.tv.player.common.audiofocus

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioFocusChangeListenerTest {
    /** Focus ducked, then lost transiently, then gained: the volume is restored and playback resumes. */
    @Test
    fun gainAfterDuckThenTransientLossResumesPlayback() {
        // Only the restore and resume callbacks write to the list; the other callbacks have empty
        // bodies, so any duck or pause calls do not affect the assertion.
        val calls = mutableListOf<String>()
        val manager = AudioFocusManager(RuntimeEnvironment.getApplication(), object : AudioFocusEventListener {
            override fun onDuckVolumeRequired() {}
            override fun onRestoreVolumeRequired() { calls.add("restore") }
            override fun onMustPausePlayback(isTransientLoss: Boolean) {}
            override fun onAudioFocusDelayed() {}
            override fun onMayResumePlayback() { calls.add("resume") }
        })
        val listener = AudioFocusChangeListener(manager)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // The lists must be equal, so a second restore or resume, or resume arriving before
        // restore, fails the test.
        assertEquals(listOf("restore", "resume"), calls)
    }
}
