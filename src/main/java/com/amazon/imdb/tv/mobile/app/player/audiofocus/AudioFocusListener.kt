/*
 * Turns audio focus events into player actions: pause, resume, duck the volume or restore it. A
 * must-pause event records whether content was playing, and a later may-resume event calls play()
 * only if that record is true. A delayed focus grant is only flagged, then logged and cleared when
 * focus arrives. Each handler that calls the player logs and swallows PlayerUnavailableException.
 */
package com.amazon.imdb.tv.mobile.app.player.audiofocus

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.player.ui.PlayerViewInterface
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.common.audiofocus.AudioFocusEventListener
import com.amazon.imdb.tv.player.exceptions.PlayerUnavailableException
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger

class AudioFocusListener(private val playerManager: PlayerManager, private val playerView: PlayerViewInterface) : AudioFocusEventListener {

    private val logger: Logger by piiAwareLogger()

    // We use a boolean to know if the playback was delayed.
    private val playbackDelayed = AtomicBoolean(false)

    // Keeping track of previous state. It helps us resume the playback after audio focus change if it was in playing state before focus is gained.
    private val wasPlaying = AtomicBoolean(true)

    /**
     * Set from outside and read only in onMustPausePlayback, where an isInitialized check keeps an
     * unset value from throwing.
     */
    lateinit var playbackContentType: PlaybackContentType

    override fun onAudioFocusDelayed() {
        logger.info("Received onAudioFocusDelayed. We will wait for onMayResumePlayback to start content")
        // Sets the flag only if it is clear, so repeated delay events leave a single pending flag.
        playbackDelayed.compareAndSet(false, true)
    }

    override fun onDuckVolumeRequired() {
        try {
            logger.info("Received onDuckVolumeRequired. Reducing the volume to 0.2")
            // Ducked level 0.2 stays until onRestoreVolumeRequired sets 1.0.
            playerManager.setVolume(0.2f)
        } catch (e: PlayerUnavailableException) {
            logger.error("Player is unavailable. We cannot set volume to 0.2", e)
        }
    }

    override fun onMayResumePlayback() {
        logger.info("AudioFocusEventListener#onMayResumePlayback")

        // getAndSet clears the flag while reading it, so the focus-arrived line is logged once per
        // delay.
        if (playbackDelayed.getAndSet(false))
            logger.info("Audio Focus was delayed. We just received the audio focus")

        logger.info("AudioFocusEventListener#resumePlayback. wasPlaying: $wasPlaying")
        if (wasPlaying.get()) {
            logger.info("Resuming the content")
            try {
                playerManager.play()
            } catch (e: PlayerUnavailableException) {
                logger.error("Player is unavailable. We cannot resume playback", e)
            }
        } else {
            logger.info("Not resuming the content because previous state was Paused")
        }
    }

    override fun onMustPausePlayback(shouldPause: Boolean) {
        try {
            logger.info("Received onMustPausePlayback")
            // Captured before pausing, because pause() would make isPlaying() false; every
            // must-pause event overwrites the earlier value.
            wasPlaying.set(playerManager.isPlaying())
            logger.info("Pausing the playback and saving previous state wasPlaying: $wasPlaying")
            // Branches run in order: a forced pause always pauses, an unset content type falls
            // back to pause, and only LINEAR content ends playback through the view.
            if (shouldPause) {
                playerManager.pause()
            } else if (!::playbackContentType.isInitialized) {
                playerManager.pause()
            } else if (playbackContentType == PlaybackContentType.LINEAR) {
                playerView.finishPlayback()
            } else
                playerManager.pause()
        } catch (e: PlayerUnavailableException) {
            logger.error("Player is unavailable. We cannot pause playback", e)
        }
    }

    override fun onRestoreVolumeRequired() {
        try {
            logger.info("Received onRestoreVolumeRequired. Increasing the volume back to 1")
            playerManager.setVolume(1f)
        } catch (e: PlayerUnavailableException) {
            logger.error("Player is unavailable. We cannot set volume to 1.0", e)
        }
    }

    companion object
}
