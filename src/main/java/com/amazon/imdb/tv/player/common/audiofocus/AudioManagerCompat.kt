/*
 * Picks one AudioManager focus strategy at construction by API level and forwards each request and
 * abandon call to it, returning AudioManager's result codes. Below Oreo it uses the listener-based
 * calls on the music stream; from Oreo it builds an AudioFocusRequest for movie media that accepts
 * delayed gain, and keeps it so a later abandon releases that same request.
 */
package com.amazon.imdb.tv.player.common.audiofocus

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.amazon.imdb.tv.logging.piiAwareLogger

/**
 * A compatibility wrapper around the system {@link AudioManager}.
 *
 * <p>The methods in this class turn into calls like {@link
 * AudioManager#requestAudioFocus(AudioManager.OnAudioFocusChangeListener, int, int)} on pre-Oreo
 * devices, and will use the newer {@link AudioFocusRequest}-based APIs when they are supported.
 */
internal class AudioManagerCompat(context: Context) {
    private val logger by piiAwareLogger()

    private var audioManagerCompat: AudioManagerCompatImpl

    init {
        val audioManager =
            context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The choice is fixed for this object's life; the methods below delegate without checking
        // the version again.
        audioManagerCompat =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                logger.info("Creating AudioManagerCompat for pre-Oreo")
                AudioManagerCompatImplDefault(audioManager)
            } else {
                logger.info("Creating AudioManagerCompat for Oreo and later")
                AudioManagerCompatImplV26(audioManager)
            }
    }

    /**
     * The listener is passed through, but the Oreo strategy ignores it and abandons its stored
     * request instead.
     */
    fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
        return audioManagerCompat.abandonAudioFocus(listener)
    }

    fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
        return audioManagerCompat.requestAudioFocus(listener)
    }

    /** Common methods for successive implementations of AudioManagerCompat. */
    private interface AudioManagerCompatImpl {
        fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int
        fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int
    }

    /**
     * A class that implements AudioManagerCompat for Oreo and later versions.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private class AudioManagerCompatImplV26(private val audioManager: AudioManager) :
        AudioManagerCompatImpl {
        companion object {
            /**
             * Shared by every request: media usage with the movie content type.
             */
            private val AUDIO_ATTRIBUTES =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
        }
        /**
         * Holds the last request built, so abandon releases that same request; each
         * requestAudioFocus call replaces it.
         */
        private var focusRequest: AudioFocusRequest? = null

        override fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
            // Abandoning before any request returns AUDIOFOCUS_REQUEST_FAILED without calling
            // AudioManager.
            return if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest!!)
            } else {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED
            }
        }

        /**
         * Asks for permanent focus with AUDIOFOCUS_GAIN; since delayed gain is accepted,
         * AUDIOFOCUS_REQUEST_DELAYED may come back and the listener later reports the gain.
         */
        override fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
            focusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AUDIO_ATTRIBUTES)
                    .setOnAudioFocusChangeListener(listener)
                    .setAcceptsDelayedFocusGain(true)
                    .build()
            return audioManager.requestAudioFocus(focusRequest!!)
        }
    }

    /**
     * Default implementation for devices before the AudioFocusRequest-based APIs were introduced.
     */
    private class AudioManagerCompatImplDefault(private val audioManager: AudioManager) :
        AudioManagerCompatImpl {

        @Suppress("DEPRECATION")
        override fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
            // The legacy call matches by listener, so it must be the same listener that was used
            // for the request.
            return audioManager.abandonAudioFocus(listener)
        }

        @Suppress("DEPRECATION")
        override fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
            // Requests permanent focus on the music stream; this legacy call has no delayed
            // result, so only granted or failed come back.
            return audioManager.requestAudioFocus(
                listener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }
}
