/*
 * Builds and shows a styled, non-cancelable error alert with one positive button wired to the
 * given listener.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.amazon.imdb.tv.mobile.app.R

class ShowErrorDialogRunnable(
    private val fragment: PlaybackFragment,
    private val title: String,
    private val message: String,
    private val buttonText: String,
    private val listener: DialogInterface.OnClickListener
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            // requireContext would throw on a detached fragment, and the isAdded check above rules
            // that out.
            val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogCustom)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton(buttonText, listener)
            // The dialog is stored in the fragment's errorDialog property, so it stays reachable
            // after run returns.
            errorDialog = builder.create()
            // Back presses and outside taps won't close it, so the positive button is the user's
            // way out.
            errorDialog.setCancelable(false)
            errorDialog.show()
        }
    }
}
