package com.amazon.avod.playback.smoothstream.diagnostics

import android.view.View

/**
 * The [android.view.View.OnClickListener] for a scroll down button.
 */
class ScrollDownClickListener(val diagnosticsView: AmazonPlayerDiagnosticsView) : View.OnClickListener {

    override fun onClick(view: View) {
        // Moves by 75 px on each axis per click.
        diagnosticsView.diagnosticsScrollView.smoothScrollBy(75, 75)
    }
}
