package com.amazon.avod.playback.smoothstream.diagnostics

import android.view.View

/**
 * The [android.view.View.OnClickListener] for a scroll up button.
 */
class ScrollUpClickListener(val diagnosticsView: AmazonPlayerDiagnosticsView) : View.OnClickListener {

    override fun onClick(view: View) {
        // Negative deltas move back 75 px on each axis per click.
        diagnosticsView.diagnosticsScrollView.smoothScrollBy(-75, -75)
    }
}
