package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.player.model.PlayableContentType
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

/**
 * Moves the UI into its stopped state and closes out the current watch-time span.
 */
class PlaybackStopRunnable(private val fragment: PlaybackFragment, private val activity: FragmentActivity) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            // Lets the screen sleep again now that playback has stopped.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            fragment.playPauseImageView.setImageResource(R.drawable.ic_play)
            fragment.playPauseImageView.contentDescription = fragment.translationManager.getString(
                IMDbTVStrings.PLAY
            )
        }

        // Uses the same non-linear condition as the registration in PlaybackStartRunnable; the
        // receiver may still be unregistered if the start runnable returned before registering it.
        if (fragment.startPlaybackProps?.playableContentType != PlayableContentType.LINEAR) {
            try {
                activity.unregisterReceiver(fragment.becomingNoisyReceiver)
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered.
            }
        }

        // These last two steps run even when the fragment is no longer added.
        fragment.updateMediaSessionPlaybackState(false)
        fragment.endAndCacheCurrentWatchTime()
    }
}
