package com.amazon.imdb.tv.mobile.app.player.ui

/**
 * A runnable that on the UI Thread sanity checks it is OK before trying to update the enable status of the seek bar.
 */
class SeekBarEnableRunnable(private val fragment: PlaybackFragment, private val enabled: Boolean) : Runnable {

  override fun run() {
    if (fragment.isAdded) {
      fragment.seekBar.isEnabled = enabled
      // The listener is removed when disabled, so no seek callbacks reach the fragment meanwhile.
      if (enabled) {
        fragment.seekBar.setOnSeekBarChangeListener(fragment)
      } else {
        fragment.seekBar.setOnSeekBarChangeListener(null)
      }
    }
  }

}
