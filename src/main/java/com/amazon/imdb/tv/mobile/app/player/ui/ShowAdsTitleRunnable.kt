package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * A runnable that on the UI Thread sanity checks it is OK before trying to update the visibility of the adsPlayerChromeTitle.
 */
class ShowAdsTitleRunnable(private val fragment: PlaybackFragment, private val visible: Boolean) : Runnable {

  override fun run() {
    if (fragment.isAdded) {
      // GONE rather than INVISIBLE, so the hidden title takes no layout space.
      fragment.adsPlayerChromeTitle.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }

}
