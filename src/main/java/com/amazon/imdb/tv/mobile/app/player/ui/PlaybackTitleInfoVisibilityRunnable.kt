/*
 * Shows or hides the title name, but toggles the episode line only when it has non-blank text, so
 * a blank episode line keeps its current visibility.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class PlaybackTitleInfoVisibilityRunnable(private val fragment: PlaybackFragment, private val visible: Boolean) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.titleInfoNameView.visibility = if (visible) View.VISIBLE else View.GONE
            if (!(fragment.titleInfoEpisodeView.text.isBlank())) {
                fragment.titleInfoEpisodeView.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }
}
