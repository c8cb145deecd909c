/*
 * Redraws every plotter in mGraphList onto one shared canvas each time diagnostic data updates,
 * then invalidates the view so it repaints. The bandwidth and buffer plotters and the debug config
 * are created and held here, but they are drawn only if they are added to mGraphList.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * ImageView that draws each registered graph plotter onto its canvas when diagnostic data is updated.
 */
public class GraphSurfaceView extends ImageView implements DiagnosticUpdateListener {
    public final List<GraphPlotter> mGraphList;
    public final BandwidthGraphPlotter mBandwidthPlotter;
    public final BufferGraphPlotter mBufferPlotter;
    public final DebugGraphViewConfig mDebugGraphViewConfig;
    /**
     * This must be assigned before the first update, because synchronizing on a null canvas throws
     * NullPointerException.
     */
    public Canvas mCanvas;

    public GraphSurfaceView(Context context) {
        super(context);
        mGraphList = new ArrayList<>();
        final BandwidthGraphPlotter bandwidthPlotter = new BandwidthGraphPlotter();
        final BufferGraphPlotter bufferPlotter = new BufferGraphPlotter();
        final DebugGraphViewConfig debugGraphViewConfig = DebugGraphViewConfig.INSTANCE;
        Preconditions.checkNotNull(bandwidthPlotter, "bandwidthPlotter");

        mBandwidthPlotter = bandwidthPlotter;
        Preconditions.checkNotNull(bufferPlotter, "bufferPlotter");

        mBufferPlotter = bufferPlotter;
        Preconditions.checkNotNull(debugGraphViewConfig, "debugGraphViewConfig");

        mDebugGraphViewConfig = debugGraphViewConfig;
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull DiagnosticDataCollector collector) {
        Preconditions.checkNotNull(collector, "collector");

        // Locking on the canvas keeps a clear-and-draw pass from interleaving with other code that
        // locks the same canvas.
        synchronized (mCanvas) {
            Canvas canvas = mCanvas;
            // CLEAR mode wipes the previous frame to transparent, so old plots do not accumulate.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            for (GraphPlotter graph: mGraphList) {
                graph.draw(canvas, collector);
            }
            this.invalidate();
        }
    }
}
