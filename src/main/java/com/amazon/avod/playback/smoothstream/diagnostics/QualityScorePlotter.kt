package com.amazon.avod.playback.smoothstream.diagnostics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min

/**
 * Plots visual quality score over time, mapping scores between minQualityScore and maxQualityScore
 * onto qualityScoreHeight pixels above the origin.
 */
class QualityScorePlotter : GraphPlotter() {

    /**
     * Paint object used to draw the value of visual quality score against a timestamp
     */
    lateinit var qualityScorePaint: Paint

    /**
     * Paint object used to draw the points created in [qualityScorePaint]
     */
    lateinit var qualityScorePointPaint: Paint

    /**
     * Paint object used to draw the average media bitrate text
     */
    lateinit var avgBitratePaint: Paint

    /**
     * Paint object used to draw the background rectangle
     */
    lateinit var rectPaint: Paint

    /**
     * Calculates the y-location of visual quality score given an x-location and the value of
     * the visual quality score.  X locations are represented time stamps
     * @param aXLocation pixel in x-axis corresponding to time stamp of value
     * @param aQualityScore value of visual quality score at timestamp
     * @return point representing information in a graphical way
     */
    fun createQualityScorePoint(aXLocation: Float, aQualityScore: Double): PointF {
        // Only the upper bound is capped, so a score below minQualityScore maps under the origin.
        val cappedQualityScore = min(maxQualityScore, aQualityScore)
        // Screen y grows downward, hence the subtraction. With the 80 to 100 defaults and a height
        // of 200, a score of 90 lands 100 px above the origin.
        val yLocation = mOrigin.y - (cappedQualityScore - minQualityScore).toFloat() / (maxQualityScore - minQualityScore) * qualityScoreHeight
        return PointF(aXLocation, yLocation.toFloat())
    }

    /**
     * Draws the visual quality score graph with all the defined parameters in the class.
     *
     * @param canvas Canvas image will be drawn on
     * @param aDiagnosticDataCollector Diagnostic data collector to provide data
     */
    override fun draw(canvas: Canvas, aDiagnosticDataCollector: DiagnosticDataCollector) {
        // These offsets put the background 50 px left of and 30 px below the origin, so the axis
        // labels sit inside it.
        val backgroundRectHorizontalOffset = 50f
        val backgroundRectVerticalOffset = 30f

        canvas.drawRect(
                mOrigin.x - backgroundRectHorizontalOffset,
                mOrigin.y + backgroundRectVerticalOffset - height,
                mOrigin.x - backgroundRectHorizontalOffset + width,
                mOrigin.y + backgroundRectVerticalOffset,
                rectPaint)
        // draw horizontal axis

        val numberOfVerticalLines = 15
        axisTextPaint.textAlign = Paint.Align.RIGHT
        // Draws 16 lines, i = 0..15, so the top line equals maxQualityScore. With 80 to 100 the
        // step is about 1.33, giving labels 80.0, 81.3 … 100.0.
        for (i in 0 until numberOfVerticalLines + 1) {
            val value = ((maxQualityScore - minQualityScore) / numberOfVerticalLines * i + minQualityScore).toFloat()
            val label = "%.1f".format(value)
            val yLocation = mOrigin.y - i.toFloat() / numberOfVerticalLines * qualityScoreHeight
            val lineEnd = PointF(mOrigin.x, yLocation)
            drawHorizontalAxis(canvas, lineEnd, label, "", axisLinePaint, axisTextPaint)
        }

        if (aDiagnosticDataCollector != null) {

            val qualityScoreString = "Target Quality Score:" + aDiagnosticDataCollector.maxQualityScore

            val rect = Rect()
            qualityScorePaint.getTextBounds(qualityScoreString, 0, qualityScoreString.length, rect)

            // Centers the title over the plot: half the plot width minus half the text width.
            canvas.drawText(qualityScoreString, mOrigin.x + qualityScoreWidth / 2 - abs(rect.left - rect.right) / 2, mOrigin.y - qualityScoreHeight - 50.0f, qualityScorePaint)

            var avgMediaBitrate = "Avg Media Bitrate"

            // Uses the bitrate of the last point in the set; with no points only the bare label is
            // drawn.
            if (!aDiagnosticDataCollector.getQualityScoreDataPoints().isEmpty()) {
                avgMediaBitrate = "%s: %s Mbps".format("Avg Media Bitrate", aDiagnosticDataCollector.getQualityScoreDataPoints().last().avgMediaBitrateMbps)
            }
            canvas.drawText(avgMediaBitrate, mOrigin.x, mOrigin.y - qualityScoreHeight - 20.0f, avgBitratePaint)

            val qualityScoreDataPoints = aDiagnosticDataCollector.getQualityScoreDataPoints()
            val roundedPlayHead = TimeSpan(aDiagnosticDataCollector.playHeadInNanos)

            // Draw visual quality score
            synchronized(qualityScoreDataPoints) {
                // findStartingIterator(...).next() needs at least one element, which this guard
                // ensures.
                if (!qualityScoreDataPoints.isEmpty()) {
                    drawQualityScore(canvas, roundedPlayHead, qualityScoreDataPoints)

                    val iterator = findStartingIterator<QualityScoreDataPoint>(qualityScoreDataPoints, roundedPlayHead)
                    val minTimeStamp = iterator.next().mTimeStamp.totalMilliseconds

                    // Draw time stamps
                    drawLabels(canvas, minTimeStamp)
                }
            }
        }
    }

    /**
     * Draws 10 labels 30 s apart across qualityScoreWidth - 5 px. For example, a width of 505
     * gives 50 px steps covering the start time to 270 s later.
     */
    fun drawLabels(aCanvas: Canvas, aMinTimeStamp: Long) {
        var xLocation = mOrigin.x
        var timeStamp = aMinTimeStamp
        axisTextPaint.textAlign = Paint.Align.CENTER
        for (i in 0..9) {
            val coordinate = PointF(xLocation, mOrigin.y)
            val timeStampToStr = TimeSpan.fromMilliseconds(timeStamp)
                    .toString(TimeUnit.SECONDS)
            drawXAxisLabel(aCanvas, coordinate, timeStampToStr, axisTextPaint)
            timeStamp += 30000
            xLocation += (qualityScoreWidth - 5f) / 10
        }
    }

    /**
     * The first point is only the line's anchor and is not bounds-checked. Points outside the open
     * range from mFirstXLocation to mFirstXLocation + qualityScoreWidth are skipped without moving
     * lastPoint, so the next drawn segment starts from the last visible point.
     */
    fun drawQualityScore(aCanvas: Canvas, aRoundedPlayHead: TimeSpan, aQualityScoreTreeSet: TreeSet<QualityScoreDataPoint>) {
        val qualityScoreIterator = findStartingIterator(aQualityScoreTreeSet, aRoundedPlayHead)
        val initialQualityScore = qualityScoreIterator.next()

        val initialTimeStamp = initialQualityScore.mTimeStamp.totalMilliseconds
        var lastPoint = createQualityScorePoint(getXLocationFromTimeStamp(initialQualityScore.mTimeStamp, initialTimeStamp), initialQualityScore.qualityScore)
        while (qualityScoreIterator.hasNext()) {
            val qualityScoreDataPoint = qualityScoreIterator.next()
            val realQualityScore = qualityScoreDataPoint.qualityScore

            val xLocation = getXLocationFromTimeStamp(qualityScoreDataPoint.mTimeStamp, initialTimeStamp)
            if (xLocation > mFirstXLocation && xLocation < mFirstXLocation + qualityScoreWidth) {
                val toPoint = createQualityScorePoint(xLocation, realQualityScore)
                drawLineSegment(aCanvas, toPoint, lastPoint, qualityScorePaint, qualityScorePointPaint)
                lastPoint = toPoint
            }

        }
    }

    /**
     * Defaults are 80 to 100; each value is read once when this object initializes.
     */
    object QualityScoreConfig : MediaConfigBase() {
        /**
         * A parameter to define the maximum visual quality score value.
         */
        val maxQualityScore: Float = newFloatConfigValue("qualityScore_maxScore", 100f).value.toFloat()

        /**
         * A parameter to define the minimum visual quality score value.
         */
        val minQualityScore: Float = newFloatConfigValue("qualityScore_minScore", 80f).value.toFloat()
    }

    val config = QualityScoreConfig

    /**
     * A parameter to define the maximum visual quality score value.
     */
    val maxQualityScore = config.maxQualityScore.toDouble()

    /**
     * A parameter to define the minimum visual quality score value.
     */
    val minQualityScore = config.minQualityScore.toDouble()

    /**
     * Pixel size of the plot; both stay 0 until set, which collapses every point onto the origin.
     */
    var qualityScoreWidth: Int = 0

    var qualityScoreHeight: Int = 0

    /**
     * Paint object used to draw the graph's axes
     */
    lateinit var axisLinePaint: Paint

    /**
     * Paint object used to draw text for each axis
     */
    lateinit var axisTextPaint: Paint

    companion object {
        private val COLOR_SKY_BLUE = Color.rgb(135, 206, 250)
        val COLOR_QUALITY_SCORE = COLOR_SKY_BLUE
        val COLOR_VIOLET = Color.rgb(238, 130, 238)
    }
}
