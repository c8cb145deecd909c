/*
 * Copies the view model's complete diagnostics string to the system clipboard as plain text on
 * each click, getting the clipboard service through the diagnostics view's context.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View

/**
 * Copies diagnostic data to device clipboard when clicked
 */
class CopyDiagnosticsClickListener(val diagnosticsView: AmazonPlayerDiagnosticsView) : View.OnClickListener {

    override fun onClick(view: View) {
        val clipLabel = "Smooth Stream Diagnostics"
        val diagnosticsString: String = diagnosticsView.viewModel.completeDiagnosticsString()
        val clipboardData = ClipData.newPlainText(clipLabel, diagnosticsString)

        val service = diagnosticsView.context.getSystemService(Context.CLIPBOARD_SERVICE)
        val clipboard = service as ClipboardManager

        // Replaces whatever clip was on the clipboard before, so only the latest diagnostics are
        // kept.
        clipboard.setPrimaryClip(clipboardData)
    }
}
