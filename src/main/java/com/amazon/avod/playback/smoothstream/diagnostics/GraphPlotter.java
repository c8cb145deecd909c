/*
 * Base for graph drawers that share a coordinate frame set up by initBase: a 50-pixel label column
 * on the left, a value axis rising from mOrigin, and a time axis spanning 300 seconds. Subclasses
 * implement draw and call the helpers here for axes, labels and plotted segments. All of these
 * helpers read the paints and sizes that initBase stores, so initBase runs before any of them.
 * findStartingIterator picks where the visible window begins in a time-sorted set.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.amazon.avod.media.TimeSpan;
import com.android.tools.r8.GeneratedOutlineSupport;

import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.annotation.Nonnull;

public abstract class GraphPlotter {
    public Paint mAxisPaint = null;
    public Paint mXAxisTextPaint = null;
    public Paint mYAxisTextPaint = null;
    public Paint mLightAxisPaint = null;

    public PointF mOrigin;
    public float mFirstXLocation;
    public float mMediumStrokeWidth;
    public int mWidth;
    public int mHeight;

    public abstract void draw(@Nonnull Canvas canvas, @Nonnull DiagnosticDataCollector collector);

    public void drawAxis(@Nonnull Canvas canvas, final int maxValueTextLabel, final int valueAxisLength) {
        // Y Axis
        // Base
        this.drawHorizontalAxis(canvas, mOrigin, "0", "", mAxisPaint, mYAxisTextPaint);

        // Y axis vertical line
        canvas.drawLine(mOrigin.x, mOrigin.y, mOrigin.x, mOrigin.y - valueAxisLength, mAxisPaint);

        // Y axis max label
        PointF maxLabelPoint = new PointF(mOrigin.x, mOrigin.y - valueAxisLength);
        // Screen y grows downward, so the top of the value axis is at origin.y minus its length,
        // and a second horizontal line there carries the max label.
        this.drawHorizontalAxis(canvas, maxLabelPoint,
                              String.format(Locale.US, "%d", maxValueTextLabel), "",
                              mAxisPaint,
                              mYAxisTextPaint);


    }

    public void drawHorizontalAxis(@Nonnull Canvas canvas, @Nonnull PointF origin, @Nonnull String lText,
                                   @Nonnull String rText, @Nonnull Paint tickPaint,
                                   @Nonnull Paint labelPaint) {
        Rect bounds = new Rect();
        labelPaint.getTextBounds(rText, 0, rText.length(), bounds);
        // Width left after the 50px label column
        int graphAreaWidth = this.getWidth() - 50;
        // The line ends the right label's width plus 3 pixels before origin.x + graphAreaWidth,
        // where the right label is anchored. Both labels are shifted down by half their height to
        // centre them on the line.
        canvas.drawLine(origin.x, origin.y, origin.x + graphAreaWidth - Math.abs(
                (float) (bounds.right - bounds.left)) - 3.0F, origin.y, tickPaint);
        canvas.drawText(rText, origin.x + (float) graphAreaWidth,
                origin.y + Math.abs((float) (bounds.top - bounds.bottom)) / 2.0F, labelPaint);
        bounds = new Rect();
        labelPaint.getTextBounds(lText, 0, lText.length(), bounds);
        // The left label is anchored 3 pixels left of the origin, so with the right-aligned y-axis
        // paint it ends just before the axis.
        canvas.drawText(lText, origin.x - 3.0F,
                        origin.y + Math.abs((float) (bounds.top - bounds.bottom)) / 2.0F,
                        labelPaint);
    }

    public PointF drawLineSegment(@Nonnull Canvas canvas, @Nonnull PointF currentPoint,
                                    @Nonnull PointF previousPoint, @Nonnull Paint linePaint,
                                    @Nonnull Paint pointPaint) {
        canvas.drawCircle(currentPoint.x, currentPoint.y, this.mMediumStrokeWidth, pointPaint);
        canvas.drawLine(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y, linePaint);
        // Returning the current point lets callers carry it forward as the previous point of the
        // next segment.
        return  currentPoint;
    }

    public void drawXAxisLabel(@Nonnull Canvas canvas, @Nonnull PointF point, @Nonnull String label,
                               @Nonnull Paint paint) {
        Rect bounds = new Rect();
        // Text height is measured with mXAxisTextPaint whichever paint draws the label, and the
        // label sits 7 pixels below the point, under the 3-pixel tick.
        mXAxisTextPaint.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawLine(point.x, point.y, point.x, (float) 3 + point.y, paint);
        canvas.drawText(label, point.x, (float) 7 + point.y + Math.abs((float) (bounds.top - bounds.bottom)), paint);
    }

    @Nonnull
    public <T extends DataPoint> Iterator<T> findStartingIterator(@Nonnull TreeSet<T> dataPoints,
                                                                  @Nonnull TimeSpan latestTimeStamp) {
        // dataPoints must be non-empty, because the first next() on an empty set throws
        // NoSuchElementException.
        final Iterator<T> iterator = dataPoints.descendingIterator();
        final Iterator<T> startIterator = dataPoints.iterator();
        // Window start: 270 seconds before the newest data point
        long start = iterator.next().mTimeStamp.getTotalMilliseconds() - 270000L;
        int startIndex = dataPoints.size() - 1;

        // Walking from newest to oldest, this loop counts points within 270 seconds of the newest
        // and consumes the first older point. The next loop keeps counting down until it reaches a
        // point earlier than latestTimeStamp. For example, timestamps 0, 100000, 200000 and 300000
        // ms give start 30000: startIndex drops from 3 to 1 as 200000 and 100000 pass, then 0
        // fails, so n is 1.
        while (iterator.hasNext() && start <= iterator.next().mTimeStamp.getTotalMilliseconds()) {
            startIndex--;
        }
        while (iterator.hasNext()) {
            T dataPoint = iterator.next();
            if (latestTimeStamp.getTotalMilliseconds() > dataPoint.mTimeStamp.getTotalMilliseconds()) {
                break;
            }
            startIndex--;
        }
        int n = startIndex;
        // Advancing n-1 times leaves the iterator's next call returning the element at ascending
        // index n-1, and an n of 1 or less skips nothing.
        for (int i = 0; i < n-1; i++) {
            startIterator.next();
        }

        return startIterator;
    }


    public float getXLocationFromTimeStamp(@Nonnull TimeSpan timeStamp, long elapsedTimeMs) {
        // A point 150000 ms after elapsedTimeMs gives a fraction of 0.5 of the 300-second span.
        // The helper receives that fraction together with the usable width (width minus 50), a
        // 5-pixel margin and mFirstXLocation.
        final float msDifference = (float) (timeStamp.getTotalMilliseconds() - elapsedTimeMs);
        // The horizontal axis spans 300 seconds
        return GeneratedOutlineSupport.outline1(this.getWidth() - 50, 5.0F, msDifference / 300000.0F,
                mFirstXLocation);
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public void initBase(@Nonnull PointF origin, @Nonnull PointF point, final int yAxisLength) {
        mOrigin = origin;
        // Width and height come from the absolute distance between the two points, so either
        // corner order works.
        mWidth = (int) Math.abs(origin.x - point.x);
        mHeight = (int) Math.abs(origin.y - point.y);
        // The origin then moves 50 pixels right for the label column and up by yAxisLength, and
        // the first x location sits 5 pixels past it.
        mOrigin = new PointF(origin.x + 50, origin.y - yAxisLength);
        mFirstXLocation = mOrigin.x + 5.0F;
        mAxisPaint = new Paint();
        mAxisPaint.setColor(Color.RED);
        mXAxisTextPaint = GeneratedOutlineSupport.outline5(mAxisPaint, 2.0F);
        mXAxisTextPaint.setColor(Color.RED);
        mXAxisTextPaint.setTextSize(14.0F);
        mXAxisTextPaint.setTextAlign(Paint.Align.CENTER);
        mYAxisTextPaint = new Paint();
        mYAxisTextPaint.setColor(Color.RED);
        mYAxisTextPaint.setTextSize(14.0F);
        mYAxisTextPaint.setTextAlign(Paint.Align.RIGHT);
        mLightAxisPaint = new Paint();
        mLightAxisPaint.setColor(Color.GRAY);
        mLightAxisPaint.setStrokeWidth(2.0F);
        // Point radius scales with height, so a 400-pixel graph gives 2-pixel dots.
        mMediumStrokeWidth = (float) this.getHeight() * 0.005F;
    }
}
