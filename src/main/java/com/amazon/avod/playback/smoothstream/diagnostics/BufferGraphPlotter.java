/*
 * Draws a stacked area chart of buffered video on a diagnostics canvas: the lower band is native
 * buffer and the band above it is in-memory buffer, both scaled against a configured maximum
 * buffer duration. draw lays out the axis, 30-second grid lines and a legend, then walks the
 * collector's data points from a start found relative to the playhead. Each band's outline runs
 * forward along its lower edge and then back through its tops, which are collected in deques. The
 * paints, compact-view flag and bar height are public fields left null or zero here, so they must
 * be assigned before draw runs.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class BufferGraphPlotter extends GraphPlotter {
    public final DebugGraphViewConfig mDebugGraphViewConfig;
    public final int mMaxBufferSeconds;
    public Paint mNativeBarPaint = null;
    public Paint mMemoryBarPaint = null;
    public Paint mRectPaint = null;
    public boolean mIsCompactViewEnabled = false;
    public int mBarGraphHeight = 0;

    public BufferGraphPlotter() {
        DebugGraphViewConfig debugGraphViewConfig = DebugGraphViewConfig.INSTANCE;
        Preconditions.checkNotNull(debugGraphViewConfig, "debugGraphViewConfig");
        this.mDebugGraphViewConfig = debugGraphViewConfig;
        // The maximum buffer in whole seconds is the top of the vertical scale.
        this.mMaxBufferSeconds = DebugGraphViewConfig.maxBufferDuration.getTotalSeconds();
    }

    @Override
    public void draw(@Nonnull Canvas canvas, @Nonnull DiagnosticDataCollector diagnosticDataCollector) {
        TimeSpan timeSpan = new TimeSpan(diagnosticDataCollector.getPlayHeadInNanos());
        int maxBufferSeconds = this.mMaxBufferSeconds;
        drawAxis(canvas, maxBufferSeconds, this.mBarGraphHeight);
        if (this.mIsCompactViewEnabled) {
            // In compact view a background rectangle the size of the plotter is drawn first,
            // starting 50 px left of the origin.
            canvas.drawRect(this.mOrigin.x - 50.0f, (this.mOrigin.y + 0.0f) - getHeight(), (this.mOrigin.x - 50.0f) + getWidth(), this.mOrigin.y + 0.0f, this.mRectPaint);
        }
        // Grid lines fall every 30 s below the maximum; with 120 s they sit at 30, 60 and 90.
        for (int gridLineSeconds = 30; gridLineSeconds < this.mMaxBufferSeconds; gridLineSeconds += 30) {
            PointF gridLinePoint = createPoint(this.mOrigin, this.mOrigin.x, gridLineSeconds, maxBufferSeconds, this.mBarGraphHeight);
            drawHorizontalAxis(canvas, gridLinePoint, String.valueOf(gridLineSeconds), "", this.mLightAxisPaint, this.mYAxisTextPaint);
        }
        // writeText moves this shared point's x past each label, so the two legend entries sit
        // side by side above the bar area.
        PointF labelPoint = new PointF(this.mOrigin.x + 5.0f, (this.mOrigin.y - this.mBarGraphHeight) - 5.0f);
        writeText(canvas, "Native Buffer", labelPoint, this.mNativeBarPaint);
        writeText(canvas, "Memory Buffer", labelPoint, this.mMemoryBarPaint);
        TreeSet<DiagnosticDataPoint> diagnosticDataPoints = diagnosticDataCollector.getDiagnosticDataPoints();
        // Holds the set's lock for the whole walk, because a TreeSet has no locking of its own.
        synchronized (diagnosticDataPoints) {
            if (!diagnosticDataPoints.isEmpty()) {
                // The base class picks the start relative to the playhead; the first point read
                // also fixes the time reference for every x position.
                Iterator dataPointIterator = findStartingIterator(diagnosticDataPoints, timeSpan);
                DiagnosticDataPoint next = (DiagnosticDataPoint) dataPointIterator.next();
                long totalMilliseconds = next.mTimeStamp.getTotalMilliseconds();
                float startX = getXLocationFromTimeStamp(next.mTimeStamp, totalMilliseconds);
                Path nativeBufferPath = new Path();
                // Both paths start on the baseline at the first point's x.
                nativeBufferPath.moveTo(startX, this.mOrigin.y);
                Path memoryBufferPath = new Path();
                memoryBufferPath.moveTo(startX, this.mOrigin.y);
                ArrayDeque<PointF> nativeBufferTops = new ArrayDeque<>();
                ArrayDeque<PointF> memoryBufferTops = new ArrayDeque<>();
                // A point is processed only while another one follows it, so the last point
                // fetched is never drawn.
                while (dataPointIterator.hasNext()) {
                    // Only video points that are not upgrade fragments are plotted; skipped points
                    // still advance the iterator.
                    if (next.mStreamType == StreamType.VIDEO && next.mFragmentType != FragmentType.UPGRADE) {
                        float pointX = getXLocationFromTimeStamp(next.mTimeStamp, totalMilliseconds);
                        // Height is the buffer in ms divided by the maximum in ms, times the bar
                        // height; 30 s of 120 s on a 200 px bar puts the top 50 px above the
                        // origin.
                        PointF nativeBufferTop = createPoint(this.mOrigin, pointX, TimeUnit.NANOSECONDS.toMillis(next.mNativeBufferInNanoseconds), TimeUnit.SECONDS.toMillis(this.mMaxBufferSeconds), this.mBarGraphHeight);
                        // push adds at the head of the deque, so the tops later come back from the
                        // last point to the first.
                        nativeBufferTops.push(nativeBufferTop);
                        // The native band's lower edge runs along the baseline going forward.
                        nativeBufferPath.lineTo(pointX, this.mOrigin.y);
                        // The memory band's lower edge follows the native tops going forward.
                        memoryBufferPath.lineTo(nativeBufferTop.x, nativeBufferTop.y);
                        // the memory buffer is stacked on top of the native buffer
                        memoryBufferTops.push(createPoint(nativeBufferTop, pointX, TimeUnit.NANOSECONDS.toMillis(next.mInMemoryBufferInNanoseconds), TimeUnit.SECONDS.toMillis(this.mMaxBufferSeconds), this.mBarGraphHeight - ((int) Math.abs((this.mOrigin.y - 1.0f) - nativeBufferTop.y))));
                    }
                    next = (DiagnosticDataPoint) dataPointIterator.next();
                }
                // Appending the tops in reverse closes each outline before it is filled.
                addPointsToPath(nativeBufferTops, nativeBufferPath);
                addPointsToPath(memoryBufferTops, memoryBufferPath);
                canvas.drawPath(nativeBufferPath, this.mNativeBarPaint);
                canvas.drawPath(memoryBufferPath, this.mMemoryBarPaint);
            }
        }
    }

    /**
     * Pops from the head, so points added with push come out in the reverse of their insertion
     * order.
     */
    public static void addPointsToPath(@Nonnull Deque<PointF> pointDeque, @Nonnull Path path) {
        while (!pointDeque.isEmpty()) {
            PointF pointF = pointDeque.pop();
            path.lineTo(pointF.x, pointF.y);
        }
    }

    public final PointF createPoint(@Nonnull PointF basePointF, float x, float yInMillis, float maxAxisValue, int barGraphHeight) {
        // Subtracts from the base y because canvas y grows downward; a value equal to the maximum
        // lands exactly one bar height above the base point.
        return new PointF(x, basePointF.y - ((yInMillis / maxAxisValue) * barGraphHeight));
    }

    public final PointF writeText(@Nonnull Canvas canvas, @Nonnull String text, @Nonnull PointF point, @Nonnull Paint paint) {
        canvas.drawText(text, point.x, point.y, paint);
        // Changes and returns the same point, moving x past the text plus a 5 px gap so the next
        // label follows it.
        point.x += paint.measureText(text) + 5.0f;
        return point;
    }
}
