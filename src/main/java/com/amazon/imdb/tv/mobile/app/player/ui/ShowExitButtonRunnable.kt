package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * A runnable that on the UI Thread sanity checks it is OK before trying to update the visibility of the exitButton.
 */
class ShowExitButtonRunnable(private val fragment: PlaybackFragment, private val visible: Boolean) : Runnable {

  override fun run() {
    // Guarded because it may run after the fragment detaches; then nothing changes.
    if(fragment.isAdded) {
      fragment.exitButton.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }

}
