/*
 * Runnable that shows or hides the player options button, making no change while the fragment is
 * detached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class UpdatePlayerOptionsMenuButton(
    private val fragment: PlaybackFragment,
    private val visible: Boolean
) : Runnable {

    override fun run() {
        if (fragment.isAdded) {
            fragment.playerOptionsMenuButton.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
