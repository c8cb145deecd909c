/*
 * Toggles playback on a click. A playing presenter is paused. Otherwise playback resumes only when
 * audio focus is already held or is granted now, and the player chrome is dismissed right after
 * resuming.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.media.AudioManager
import android.view.View
import android.widget.Toast
import com.amazon.imdb.tv.mobile.app.player.stateMachine.Action
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

class PlayPauseClickListener(
    private val fragment: PlaybackFragment
) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.run {
            if (playerPresenter.isPlaying) {
                playerPresenter.pausePlayback()
                return
            }
            // Focus is requested only when it is not already held.
            if (!audioFocusManager.hasAudioFocus()) {
                when (audioFocusManager.requestAudioFocus()) {
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        playerPresenter.resumePlayback()
                        playerPresenter.performActionOnPlayerState(Action.DismissPlayerChrome)
                    }
                    // A delayed grant shows a long toast and does not resume. Any other request
                    // result, such as a failed request, falls through both branches and does
                    // nothing.
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        Toast.makeText(
                            context,
                            translationManager.getString(IMDbTVStrings.AUDIO_FOCUS_DELAYED_TOAST_MSG),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                // Focus is already held, so this takes the same resume-then-dismiss steps as the
                // granted branch.
                playerPresenter.resumePlayback()
                playerPresenter.performActionOnPlayerState(Action.DismissPlayerChrome)
            }
        }
    }
}
