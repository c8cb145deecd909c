/*
 * Dialog button handler that closes the dialog and quits the whole app.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.content.DialogInterface

import kotlin.system.exitProcess

class ExitAppClickListener(private val fragment: PlaybackFragment): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        // This step is skipped when the fragment has no activity, but the process still exits.
        fragment.activity?.finishAffinity()
        exitProcess(0)
    }
}
