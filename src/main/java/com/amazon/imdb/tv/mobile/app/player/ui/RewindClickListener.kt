/*
 * Click handler that resets the fragment's no-interaction timer, then asks the presenter to rewind
 * by 10000.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class RewindClickListener(private val fragment: PlaybackFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.resetUserNoInteractionTimer()
        fragment.playerPresenter.rewind(10000L)
    }
}
