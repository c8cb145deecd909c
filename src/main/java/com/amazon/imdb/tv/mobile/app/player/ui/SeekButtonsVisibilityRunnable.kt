/*
 * Shows or hides the seek-forward and seek-back buttons together, using GONE when hidden, and only
 * while the fragment is attached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class SeekButtonsVisibilityRunnable(private val fragment: PlaybackFragment, private val visible: Boolean) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.seekForwardImageView.visibility = if (visible) View.VISIBLE else View.GONE
            fragment.seekBackImageView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
