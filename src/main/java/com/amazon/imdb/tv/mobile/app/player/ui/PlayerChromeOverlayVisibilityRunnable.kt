/*
 * Shows or hides the player chrome overlay when run, and is skipped once the fragment is detached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class PlayerChromeOverlayVisibilityRunnable(
    private val fragment: PlaybackFragment,
    private val visible: Boolean
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
            playerChromeOverlay.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
