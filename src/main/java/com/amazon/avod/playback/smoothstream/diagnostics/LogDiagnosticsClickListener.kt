/*
 * Writes the view model's complete diagnostics string to the log on each click, prefixed by a
 * fixed view name.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import android.view.View
import com.amazon.avod.util.DLog

/**
 * The [android.view.View.OnClickListener] that logs the complete diagnostics string.
 */
class LogDiagnosticsClickListener(val diagnosticsView: AmazonPlayerDiagnosticsView) : View.OnClickListener {

    override fun onClick(view: View) {
        DLog.logf("%s: %s", "SMOOTH_STREAM_DIAGNOSTICS_VIEW", diagnosticsView.viewModel.completeDiagnosticsString())
    }
}
