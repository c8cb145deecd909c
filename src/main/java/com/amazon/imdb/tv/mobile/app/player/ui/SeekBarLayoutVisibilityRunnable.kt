/*
 * Shows or hides the seek bar layout, using GONE when hidden, and skips detached fragments.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class SeekBarLayoutVisibilityRunnable(
    private val fragment: PlaybackFragment,
    private val visible: Boolean
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            seekBarLayout.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
