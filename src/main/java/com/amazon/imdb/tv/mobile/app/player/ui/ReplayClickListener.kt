/*
 * Restarts playback by seeking the presenter to position zero, then closes the player options.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class ReplayClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.playerPresenter.seek(0L)
        fragment.dismissPlayerOptions()
    }
}
