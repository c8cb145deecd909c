package com.amazon.imdb.tv.mobile.app.player.ui

import android.content.DialogInterface

/**
 * Dismisses the dialog and finishes the playback.
 */
class DialogFinishClickListener(private val fragment: PlaybackFragment) : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    // Dismiss first so the dialog does not outlive the finished playback.
    dialog.dismiss()
    fragment.finishPlayback()
  }

}
