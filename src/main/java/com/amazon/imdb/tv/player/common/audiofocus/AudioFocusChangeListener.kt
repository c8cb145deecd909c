/*
 * Turns Android audio focus changes into playback actions on a shared AudioFocusManager. Each
 * event is logged, then the manager's atomic flags are updated and its listener is told to duck,
 * restore, pause or resume. The flags record which kind of loss came before a gain, so the gain
 * branch can choose between an immediate restore, the delayed restore or resuming playback.
 */
package com.amazon.imdb.tv.player.common.audiofocus

import android.media.AudioManager

internal class AudioFocusChangeListener constructor(private val manager: AudioFocusManager) :
    AudioManager.OnAudioFocusChangeListener {

    override fun onAudioFocusChange(focusChange: Int) {
        manager.logger.info(
            "Received audio focus change event {}",
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> "AUDIOFOCUS_GAIN"
                AudioManager.AUDIOFOCUS_LOSS -> "AUDIOFOCUS_LOSS"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "AUDIOFOCUS_LOSS_TRANSIENT"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
                else -> "Unhandled focus event - $focusChange"
            }
        )
        // Message 1111 on the ducking handler restores the volume after a delay.
        when (focusChange) {
            // Cancels any pending restore first. After a duck, resumeVolume is true, so the volume
            // is restored at once and the duck flag is cleared. If resumeVolume was already used
            // up but the duck flag is still set, the restore is scheduled 2000 ms later instead.
            AudioManager.AUDIOFOCUS_GAIN -> {
                manager.hasAudioFocus.set(true)
                manager.audioDuckingHandler.removeMessages(1111)
                if (manager.resumeVolume.getAndSet(false)) {
                    manager.hasAudioFocusLossDuck.set(false)
                    manager.listener.onRestoreVolumeRequired()
                } else if (manager.hasAudioFocusLossDuck.get()) {
                    manager.audioDuckingHandler.sendEmptyMessageDelayed(
                        1111,
                        2000L
                    )
                }
                // Resumes only after a transient loss, and getAndSet clears the flag so a repeated
                // gain does not resume twice.
                if (manager.hasAudioFocusLossTransient.getAndSet(false)) {
                    manager.listener.onMayResumePlayback()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                manager.audioDuckingHandler.removeMessages(1111)
                manager.hasAudioFocus.set(false)
                manager.hasAudioFocusLossDuck.set(true)
                manager.hasAudioFocusLossTransient.set(false)
                manager.listener.onDuckVolumeRequired()
                manager.resumeVolume.set(true)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                manager.audioDuckingHandler.removeMessages(1111)
                manager.hasAudioFocusLossDuck.set(false)
                manager.hasAudioFocusLossTransient.set(false)
                manager.hasAudioFocus.set(false)
                manager.listener.onMustPausePlayback(false)
                // Both loss flags are cleared, so a later gain will not call onMayResumePlayback.
                manager.abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                manager.hasAudioFocusLossDuck.set(false)
                manager.audioDuckingHandler.removeMessages(1111)
                manager.hasAudioFocus.set(false)
                manager.hasAudioFocusLossTransient.set(true)
                // Passing true marks the pause as transient, and the flag set above lets the next
                // gain resume.
                manager.listener.onMustPausePlayback(true)
            }
        }
    }
}
