/*
 * Runs when playback starts. If the app lacks audio focus and a request for it is refused, it
 * pauses non-linear content or finishes linear content, then returns early and skips every later
 * step. Otherwise, while the fragment is attached, it keeps the screen on and switches the button
 * to a pause icon. The noisy-audio receiver registration for non-linear content, the media session
 * update and the start timestamp run even when the fragment is detached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.media.AudioManager
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.player.model.PlayableContentType
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

import org.joda.time.DateTime

class PlaybackStartRunnable(private val fragment: PlaybackFragment, private val activity: FragmentActivity) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            // Focus is requested only when it is not already held, so repeated starts do not ask
            // for it again.
            if (!fragment.audioFocusManager.hasAudioFocus()) {
                val audioFocusStatus = fragment.audioFocusManager.requestAudioFocus()

                if (audioFocusStatus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    if (fragment.startPlaybackProps?.playableContentType != PlayableContentType.LINEAR) {
                        fragment.logger.info("Pausing playback since we don't have Audio Focus")
                        fragment.playerPresenter.pausePlayback()
                        return
                    } else {
                        fragment.logger.info("Finishing playback since we don't have Audio Focus")
                        fragment.finishPlayback()
                        return
                    }
                }
            }

            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            fragment.playPauseImageView.setImageResource(R.drawable.ic_pause)
            fragment.playPauseImageView.contentDescription = fragment.translationManager.getString(
                IMDbTVStrings.PAUSE
            )
        }

        if (fragment.startPlaybackProps?.playableContentType != PlayableContentType.LINEAR) {
            activity.registerReceiver(
                fragment.becomingNoisyReceiver,
                fragment.becomingNoisyIntentFilter
            )
        }

        fragment.updateMediaSessionPlaybackState(true)
        // Epoch milliseconds from Joda DateTime, marking when streaming began.
        fragment.streamingStartTime = DateTime().millis
    }
}
