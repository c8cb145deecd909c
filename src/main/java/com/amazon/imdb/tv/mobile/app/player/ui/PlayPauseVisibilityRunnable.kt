/*
 * Shows or hides the play/pause button, using GONE when hidden, and does nothing if the fragment
 * is no longer attached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class PlayPauseVisibilityRunnable(private val fragment: PlaybackFragment, private val visible: Boolean) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.playPauseImageView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
