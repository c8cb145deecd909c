/*
 * Shows or hides the watch-from-beginning row, using GONE when hidden, and is skipped for detached
 * fragments.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class WatchFromBeginRowVisibilityRunnable(
    private val fragment: PlaybackFragment,
    private val visible: Boolean
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            watchFromBeginRow.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
