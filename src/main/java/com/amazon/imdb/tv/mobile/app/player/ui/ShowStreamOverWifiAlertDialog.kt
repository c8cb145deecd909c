/*
 * Runnable that shows a blocking dialog offering to go back to the detail view or keep streaming
 * over cellular data. The dialog is built once and cached on the fragment. On the first run it
 * inflates the layout, wires the two buttons to their click listeners, stores the text views on
 * the fragment and fills them with translated strings. Later runs reuse the cached dialog. Before
 * showing it, the code checks that neither this dialog nor the use-cellular-data dialog is
 * visible; it then unloads the player and records an impression metric.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

import cylavio.Action

class ShowStreamOverWifiAlertDialog(private val fragment: PlaybackFragment) : Runnable {

    override fun run() {
        val backToDetailClickListener = BackToDetailClickListener(fragment)

        val useCellularDataClickListener = UseCellularDataClickListener(fragment)

        // Nothing happens while the fragment is detached, since requireActivity would throw.
        if (fragment.isAdded) {
            // The dialog property is lateinit, so reading it before it has been created throws.
            val alertDialogCreated = try {
                fragment.streamOnWifiAlertDialog
                true
            } catch (e: UninitializedPropertyAccessException) {
                false
            }
            if (!alertDialogCreated) {
                val inflater = fragment.requireActivity().layoutInflater
                val dialogLayout = inflater.inflate(R.layout.stream_over_wifi_warning_dialog, null)
                val backToDetailButton = dialogLayout.requireViewById<Button>(R.id.back_to_detail)
                val useCellularDataButton =
                    dialogLayout.requireViewById<Button>(R.id.use_cellular_data)
                backToDetailButton.setOnClickListener(backToDetailClickListener)
                useCellularDataButton.setOnClickListener(useCellularDataClickListener)

                // These views are kept on the fragment. The last two are the same Button views
                // wired above, which works because Button is a TextView.
                fragment.streamOnWifiDialogTitleText =
                    dialogLayout.requireViewById(R.id.stream_over_wifi_dialog_title)
                fragment.streamOnWifiDialogMessageText =
                    dialogLayout.requireViewById(R.id.stream_over_wifi_dialog_message)
                fragment.streamOnWifiDialogBackText =
                    dialogLayout.requireViewById(R.id.back_to_detail)
                fragment.streamOnWifiDialogUseCellularDataText =
                    dialogLayout.requireViewById(R.id.use_cellular_data)

                fragment.streamOnWifiDialogTitleText?.text =
                    fragment.translationManager.getString(IMDbTVStrings.STREAM_ON_WIFI_WARNING_DIALOG_TITLE)
                fragment.streamOnWifiDialogMessageText?.text =
                    fragment.translationManager.getString(IMDbTVStrings.STREAM_ON_WIFI_WARNING_DIALOG_MSG)
                fragment.streamOnWifiDialogBackText?.text =
                    fragment.translationManager.getString(IMDbTVStrings.STREAM_ON_WIFI_WARNING_DIALOG_BACK_TO_DETAIL_BUTTON)
                fragment.streamOnWifiDialogUseCellularDataText?.text =
                    fragment.translationManager.getString(IMDbTVStrings.STREAM_ON_WIFI_WARNING_DIALOG_BACK_USE_CELLULAR_DATA)

                val builder = AlertDialog.Builder(fragment.requireActivity(), R.style.StreamOverWifiAlertDialog)
                builder.setView(dialogLayout)
                fragment.streamOnWifiAlertDialog = builder.create()
                // The dialog cannot be cancelled, so it closes only through its buttons or the
                // fragment's key listener.
                fragment.streamOnWifiAlertDialog.setCancelable(false)
                fragment.streamOnWifiAlertDialog.setOnKeyListener(fragment.HardwareBackButtonPressedListener())
            }

            // If either dialog is already on screen the run does nothing, so repeated posts show
            // this dialog only once.
            if (!fragment.isUseCellularDataDialogShowing()
                && !fragment.streamOnWifiAlertDialog.isShowing
            ) {
                fragment.logger.info("Displaying the stream on wifi alert dialog.")
                fragment.streamOnWifiAlertDialog.show()
                // The player is unloaded as soon as the dialog appears, so playback stops while
                // the user decides.
                fragment.playerPresenter.unloadPlayer()

                val action = Action.newBuilder()
                    .setType("impression")
                    .build()
                fragment.recordNexusMetric("StreamOverWifiDialog", action)
            }
        }
    }
}
