package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ImageView

import com.google.common.base.Preconditions

/**
 * A canvas to draw CdnGraph.
 */
class CdnGraphView(context: Context) : ImageView(context),
    DiagnosticUpdateListener {

    val mCdnPlotter = CdnGraphPlotter()
    /**
     * This must be assigned before the first update. Otherwise the synchronized block throws.
     */
    lateinit var mCanvas: Canvas

    override fun diagnosticDataUpdated(collector: DiagnosticDataCollector) {
        Preconditions.checkNotNull(collector, "collector")
        // Locking on the canvas keeps the clear and the redraw of overlapping updates from
        // interleaving.
        synchronized(mCanvas) {
            // Ensure any previously drawn pixels are overwritten.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            mCdnPlotter.draw(mCanvas, collector)
            // Force the ImageView to refresh its content.
            invalidate()
        }
    }
}
