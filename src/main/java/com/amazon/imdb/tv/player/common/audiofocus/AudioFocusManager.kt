package com.amazon.imdb.tv.player.common.audiofocus

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.amazon.imdb.tv.logging.piiAwareLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The AudioFocusManager manages the need for audio focus during playback.
 *
 * @param context Context used to obtain the system AudioManager
 * @param listener AudioFocusEventListener notified of audio focus events
 */
internal class AudioFocusManager(
    context: Context,
    val listener: AudioFocusEventListener
) {
    val logger by piiAwareLogger()

    private val audioManagerCompat = AudioManagerCompat(context)
    /**
     * These flags are AtomicBooleans so that reads and writes from different threads stay visible.
     */
    val hasAudioFocusLossDuck = AtomicBoolean(false)
    val hasAudioFocusLossTransient = AtomicBoolean(false)
    val resumeVolume = AtomicBoolean(false)
    val hasAudioFocus = AtomicBoolean(false)
    private val hadAcquiredAudioFocus = AtomicBoolean(false)

    /**
     * Any message posted here runs on the main thread: it tells the listener playback may resume,
     * then clears the duck flag.
     */
    val audioDuckingHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            listener.onMayResumePlayback()
            hasAudioFocusLossDuck.set(false)
        }
    }

    private val onAudioFocusChangeListener =
        AudioFocusChangeListener(this)

    /**
     * Abandons audio focus and returns the AudioManager result:
     * AUDIOFOCUS_REQUEST_GRANTED (1), audio focus request granted.
     * AUDIOFOCUS_REQUEST_DELAYED (2), audio focus request delayed.
     * AUDIOFOCUS_REQUEST_FAILED (0), audio focus request failed.
     */
    fun abandonAudioFocus(): Int {
        logger
        val result = audioManagerCompat.abandonAudioFocus(onAudioFocusChangeListener)
        // The focus flags are cleared only when the abandon is granted; otherwise the current
        // state is kept.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            logger.info("Granted audio focus request for abandon audio focus")
            hasAudioFocus.set(false)
            hadAcquiredAudioFocus.set(false)
        } else {
            logger.warn("AudioManager denied abandon audio focus request")
        }
        return result
    }

    /**
     * Check if we have audio focus
     * @return - true if we've requested audio focus before and haven't yet lost it, or false otherwise.
     */
    fun hasAudioFocus(): Boolean = hasAudioFocus.get()

    /**
     * Request permanent audio focus for the player
     *
     * AUDIOFOCUS_REQUEST_GRANTED (1), audio focus request granted.
     * AUDIOFOCUS_REQUEST_DELAYED (2), audio focus request delayed.
     * AUDIOFOCUS_REQUEST_FAILED (0), audio focus request failed.
     */
    fun requestAudioFocus(): Int {
        logger
        val result = audioManagerCompat.requestAudioFocus(onAudioFocusChangeListener)

        when (result) {
            // A delayed result counts as acquired but not held, and is marked as a transient loss.
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                logger.info("Delayed audio focus.")
                hasAudioFocus.set(false)
                hadAcquiredAudioFocus.set(true)
                // Treat the delayed gain like a transient loss
                hasAudioFocusLossTransient.set(true)
                listener.onAudioFocusDelayed()
            }
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                logger.info("Granted audio focus.")
                hasAudioFocus.set(true)
                hadAcquiredAudioFocus.set(true)
            }
            else -> {
                logger.warn("AudioManager denied audio focus request")
            }
        }
        return result
    }

    companion object
}
