/*
 * Ends playback through the owning fragment on click; the clicked view argument is ignored.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * Finishes the playback when clicked.
 */
class FinishPlaybackClickListener(private val fragment: PlaybackFragment): View.OnClickListener {

  override fun onClick(view: View?) {
    fragment.finishPlayback()
  }

}
