package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * A runnable that on the UI Thread sanity checks it is OK before trying to update the visibility of the nextUpView.
 */
class ShowNextUpRunnable(private val fragment: PlaybackFragment,
    private val visible: Boolean) : Runnable {

  override fun run() {
    // Does nothing once the fragment is detached, since this may run late.
    if(fragment.isAdded) {
      fragment.nextUpView.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }

}
