package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ImageView

/**
 * View that encapsulates the elements required to plot the [QualityScorePlotter]
 */
class QualityScoreView(context: Context) : ImageView(context), DiagnosticUpdateListener {

    val qualityScorePlotter = QualityScorePlotter()
    lateinit var mCanvas: Canvas

    /**
     * Method called by the [DiagnosticDataCollector] whenever a new set of diagnostic
     * data is available
     */
    override fun diagnosticDataUpdated(collector: DiagnosticDataCollector) {
        // mCanvas must be assigned before the first update. Locking it keeps a clear and its
        // redraw from interleaving with another update.
        synchronized(mCanvas) {
            // Wipes the previous frame to transparent because the plotter only draws over what is
            // there.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            qualityScorePlotter.draw(mCanvas, collector)
            invalidate()
        }
    }
}
