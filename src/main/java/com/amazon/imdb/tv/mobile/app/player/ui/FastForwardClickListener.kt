package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * Logic that executes when user clicks FF button.
 */
class FastForwardClickListener(private val fragment: PlaybackFragment): View.OnClickListener {

  override fun onClick(view: View?) {
    // Each click counts as interaction, so the idle timer is reset first.
    fragment.resetUserNoInteractionTimer()
    fragment.playerPresenter.fastForward(10000L)
  }

}
