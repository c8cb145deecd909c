/*
 * Builds the cellular-data warning dialog from an inflated layout and fills its title, message and
 * button with translated strings. It then wires the button to UseCellularDataButtonListener.
 * Nothing happens when the fragment is detached or when its dialog is already reported as showing.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

/**
 * Builds a new, non-cancelable dialog each time it runs, unless one is already showing, and stores
 * it on the fragment before showing it.
 */
class UseCellularDataDialogRunnable(private val fragment: PlaybackFragment) : Runnable {
    override fun run() {
        if (fragment.isAdded && !fragment.isUseCellularDataDialogShowing()) {
            val inflater = fragment.requireActivity().layoutInflater
            // Inflated without a parent because the dialog, not a view group, hosts this layout.
            val useCellularDataDialogLayout =
                inflater.inflate(R.layout.using_cellular_data_layout, null)

            // requireViewById throws if the id is missing from the layout.
            val dialogTitleView =
                useCellularDataDialogLayout.requireViewById<TextView>(R.id.use_cellular_data_dialog_title)

            dialogTitleView.text = fragment.translationManager.getString(
                IMDbTVStrings.USE_CELLULAR_DATA_DIALOG_TITLE
            )

            val dialogMessageView =
                useCellularDataDialogLayout.requireViewById<TextView>(R.id.use_cellular_data_dialog_message)

            dialogMessageView.text = fragment.translationManager.getString(
                IMDbTVStrings.USE_CELLULAR_DATA_DIALOG_MESSAGE
            )

            val dialogBuilder =
                AlertDialog.Builder(fragment.requireActivity(), R.style.UseCellularDataDialog)
            dialogBuilder.setView(useCellularDataDialogLayout)
            fragment.useCellularDataDialog = dialogBuilder.create()
            // Non-cancelable, so back presses and outside taps cannot dismiss it.
            fragment.useCellularDataDialog.setCancelable(false)

            // The button is looked up on the same inflated view, so wiring it after create still
            // affects the shown dialog.
            val startPlaybackButton =
                useCellularDataDialogLayout.requireViewById<Button>(R.id.use_cellular_data_button)

            startPlaybackButton.text = fragment.translationManager.getString(
                IMDbTVStrings.USE_CELLULAR_DATA_DIALOG_BUTTON
            )

            startPlaybackButton.setOnClickListener(UseCellularDataButtonListener(fragment))

            if (!(fragment.useCellularDataDialog.isShowing)) {
                fragment.logger.info("Displaying the use cellular data dialog")
                fragment.useCellularDataDialog.show()
            }
        }
    }
}
