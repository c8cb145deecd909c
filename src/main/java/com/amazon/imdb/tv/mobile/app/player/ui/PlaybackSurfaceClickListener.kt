/*
 * Forwards every tap on the playback surface to the fragment's player presenter.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class PlaybackSurfaceClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.playerPresenter.onPlaybackSurfaceClicked()
    }
}
