/*
 * Dialog button handler that closes the dialog, then has the fragment end playback.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.content.DialogInterface

class ExitPlaybackClickListener(private val fragment: PlaybackFragment): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        fragment.finishPlayback()
    }
}
