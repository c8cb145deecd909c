package com.amazon.avod.playback.smoothstream.diagnostics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.util.DataUnit

import java.util.TreeSet
import java.util.concurrent.TimeUnit

/**
 * A simple utility to draw Latency, Bandwidth data onto the
 * CDN Graph. config value related to CDN graph from [CdnGraphConfig].
 */
class CdnGraphPlotter : GraphPlotter() {

    /**
     * For a [AggregatedDataPoint] this will create a Bandwidth
     * datapoint to be plotted in the graph at the given
     * x location.
     *
     * @param aggregatedBandwidthBps In bits per second
     * @param x The x location for the point to draw
     * @return A [PointF] representing xLocation and bandwidthPosition
     */
    fun createBandwidthPoint(x: Float, aggregatedBandwidthBps: Int): PointF {
        // ensure that this datapoint is within graph's maximum bandwidth
        val scaledBandwidth = DataUnit.BITS.toKiloBits(aggregatedBandwidthBps.toFloat()).toInt().coerceAtMost(maxBandwidth)
        // find the position of point
        val yPos = mOrigin.y - ((scaledBandwidth - minBandwidth).toFloat() /
                (maxBandwidth - minBandwidth)) * cdnGraphHeight
        // Only the upper bound is clamped, so a value below minBandwidth lands below the origin.
        // Example: 25,000 kbps on a 0..50,000 range with cdnGraphHeight 200 gives y = mOrigin.y -
        // 100.
        return PointF(x, yPos)
    }

    /**
     * For a [AggregatedDataPoint] this will create a Latency
     * datapoint to be plotted in the graph at the given
     * x location.
     *
     * @param aggregatedLatencyMillis In milli seconds
     * @param x The x location for the point to draw
     * @return A [PointF] representing xLocation and latencyPosition
     */
    fun createLatencyPoint(x: Float, aggregatedLatencyMillis: Int): PointF {
        // ensure that this datapoint is within graph's maximum latency
        val scaledLatency = aggregatedLatencyMillis.coerceAtMost(maxLatency)
        // find the position of point
        val y = mOrigin.y - ((scaledLatency - minLatency).toFloat() / (maxLatency - minLatency)) * cdnGraphHeight
        return PointF(x, y)
    }

    /**
     * Draws CDN graph for displaying network usage. X-Axis displays time elapsed
     * throughout the course of playback session whereas the Y-axis display
     * the network bandwidth in (kbps) or the QoE value and network latency in (ms).
     *
     * @param canvas The canvas object at which to draw
     * @param collector The diagnostics data collector object responsible to store network usage data
     */
    override fun draw(canvas: Canvas, collector: DiagnosticDataCollector) {
        // draw rectangle
        val startX = mOrigin.x - 50f
        // The box reaches 50 px left of and 30 px below the origin, so it also covers the
        // right-aligned axis values and the time labels drawn at mOrigin.y.
        val startY = mOrigin.y + 30f - height
        val endX = mOrigin.x - 50f + width
        val endY = mOrigin.y + 30f
        canvas.drawRect(startX, startY, endX, endY, rectPaint)

        // draw horizontal axes
        axisTextPaint.textAlign = Paint.Align.RIGHT
        // Ten segments give eleven lines, i = 0..10, from the origin up to mOrigin.y -
        // cdnGraphHeight.
        val verticalSegments = 10
        for (i in 0..verticalSegments) {
            // Integer division truncates the step. 500 / 10 = 50 and 50,000 / 10 = 5,000 divide
            // evenly, but a range that isn't a multiple of 10 labels the top line below the max.
            val latency = (i * ((maxLatency - minLatency) / verticalSegments)) + minLatency
            // Float arithmetic keeps the QoE step exact. (3 - -3) / 10 = 0.6, so the labels run
            // -3.00, -2.40 … 3.00.
            val qoe = (i * ((maxQoe - minQoe) / verticalSegments)) + minQoe
            val bandwidth = (i * ((maxBandwidth - minBandwidth) / verticalSegments)) + minBandwidth

            val latencyText = latency.toString()
            val qoeText = "%.2f".format(qoe)
            val bandwidthText = bandwidth.toString()
            val position = PointF(
                mOrigin.x,
                mOrigin.y - (i.toFloat() / verticalSegments) * cdnGraphHeight
            )
            if(CdnGraphConfig.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                drawHorizontalAxis(
                    canvas,
                    position,
                    bandwidthText,
                    latencyText,
                    axisLinePaint,
                    axisTextPaint
                )
            }else{
                drawHorizontalAxis(
                    canvas,
                    position,
                    qoeText,
                    latencyText,
                    axisLinePaint,
                    axisTextPaint
                )
            }
        }
        // Draw average bandwidth or QoE label
        val average = if (collector.aggregatedDataPoints.isEmpty()) {
            if(CdnGraphConfig.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                "Avg Bandwidth: "
            }else{
                "QoE Value: "
            }
        } else {
            // Despite the "Avg" prefix, this shows the aggregated value stored on the set's last
            // point. When there are no points, only the prefix is shown.
            val lastDataPoint = collector.aggregatedDataPoints.last()
            if(CdnGraphConfig.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                "%s%s Kbps".format(
                    "Avg Bandwidth: ",
                    DataUnit.BITS.toKiloBits(lastDataPoint.aggregatedBandwidthBps.toFloat())
                )
            }else{
                "%s%.2f".format(
                    "QoE Value: ",
                    lastDataPoint.qoeValue
                )
            }
        }
        if(CdnGraphConfig.graphType == CdnGraphType.SHOW_BANDWIDTH) {
            canvas.drawText(average, mOrigin.x, mOrigin.y - cdnGraphHeight - 20f, bandwidthPaint)
        } else {
            canvas.drawText(average, mOrigin.x, mOrigin.y - cdnGraphHeight - 20f, qoePaint)
        }
        // Draw average latency label
        val avgLatency = if (collector.aggregatedDataPoints.isEmpty()) {
            "Avg Latency: "
        } else {
            val lastDataPoint = collector.aggregatedDataPoints.last()
            "%s%s ms".format("Avg Latency: ", lastDataPoint.aggregatedLatencyMillis)
        }
        val bounds = Rect()
        latencyPaint.getTextBounds(avgLatency, 0, avgLatency.length, bounds)
        // getTextBounds gives right > left, so abs yields the text width. The label is
        // right-aligned 3 px inside the graph's right edge.
        val length = Math.abs(bounds.left - bounds.right).toFloat()
        canvas.drawText(
            avgLatency,
            mOrigin.x + cdnGraphWidth - length - 3,
            mOrigin.y - cdnGraphHeight - 20f,
            latencyPaint
        )

        // Draw current CDN Name
        val cdnSelector = collector.context.mContentUrlSelector
        // Without a URL selector, only the "CDN: " prefix is drawn.
        val cdnName = if (cdnSelector == null) {
            "CDN: "
        } else {
            "CDN: ${cdnSelector.currentContentUrl.cdnName}"
        }
        val cdnNameBounds = Rect()
        cdnPaint.getTextBounds(cdnName, 0, cdnName.length, cdnNameBounds)
        // The name is centred over the graph using Int halves. Width 400 and text 60 gives
        // mOrigin.x + 170.
        val actualSize = Math.abs(cdnNameBounds.left - cdnNameBounds.right)
        canvas.drawText(
            cdnName,
            mOrigin.x + cdnGraphWidth / 2 - actualSize / 2,
            mOrigin.y - cdnGraphHeight - 40f,
            cdnPaint
        )

        val playHeadTime = TimeSpan(collector.playHeadInNanos)

        // draw latency and bandwidth or QoE graph by iterating aggregated data points list
        synchronized(collector.aggregatedDataPoints) {
            // Each helper calls next() on its starting iterator without checking hasNext(), so
            // they must only run when the set has points.
            if (collector.aggregatedDataPoints.isNotEmpty()) {
                if(CdnGraphConfig.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                    drawBandwidthGraph(
                        canvas,
                        playHeadTime,
                        collector.aggregatedDataPoints
                    )
                }else{
                    drawQoeGraph(
                        canvas,
                        playHeadTime,
                        collector.aggregatedDataPoints
                    )
                }
                // Latency is drawn after bandwidth or QoE so its line paints on top.
                drawLatencyGraph(
                    canvas,
                    playHeadTime,
                    collector.aggregatedDataPoints
                )
                // The time labels start at the same first-point timestamp that the graphs use as x
                // origin, keeping labels aligned with the plotted points.
                var startItr = findStartingIterator(
                    collector.aggregatedDataPoints,
                    playHeadTime
                )
                val initialDataPoint = startItr.next()
                val startTimeInMillisForLabel = initialDataPoint.mTimeStamp.totalMilliseconds
                drawLabels(canvas, startTimeInMillisForLabel)
            }
        }
    }

    fun drawBandwidthGraph(
        canvas: Canvas,
        playHeadTimeStamp: TimeSpan,
        dataPoints: TreeSet<AggregatedDataPoint>
    ) {
        var startItr = findStartingIterator(dataPoints, playHeadTimeStamp)
        val firstDataPoint = startItr.next()
        val startTimeInMillis = firstDataPoint.mTimeStamp.totalMilliseconds

        // The first point is not range-checked. It anchors the first segment and sets the window's
        // time origin, so every x is relative to its timestamp.
        var currentDataPointLocation = createBandwidthPoint(
            getXLocationFromTimeStamp(firstDataPoint.mTimeStamp, startTimeInMillis),
            firstDataPoint.aggregatedBandwidthBps
        )

        while (startItr.hasNext()) {
            // Draws the bandwidth graph, skipping points outside the graph width
            var previousDataPointLocation = currentDataPointLocation
            val dataPoint = startItr.next()
            val x = getXLocationFromTimeStamp(dataPoint.mTimeStamp, startTimeInMillis)
            // Points on or past either edge of the plot are skipped without updating the previous
            // location, so the next in-range point joins the last drawn one.
            if (x <= mFirstXLocation || x >= mFirstXLocation + cdnGraphWidth) {
                continue
            }
            currentDataPointLocation = createBandwidthPoint(x, dataPoint.aggregatedBandwidthBps)
            drawLineSegment(
                canvas,
                currentDataPointLocation,
                previousDataPointLocation,
                bandwidthPaint,
                bandwidthPointPaint
            )
        }
    }

    fun drawQoeGraph(
        canvas: Canvas,
        playHeadTimeStamp: TimeSpan,
        dataPoints: TreeSet<AggregatedDataPoint>
    ) {
        var startItr = findStartingIterator(dataPoints, playHeadTimeStamp)
        val firstDataPoint = startItr.next()
        val startTimeInMillis = firstDataPoint.mTimeStamp.totalMilliseconds

        var currentDataPointLocation = createQoePoint(
            getXLocationFromTimeStamp(firstDataPoint.mTimeStamp, startTimeInMillis),
            firstDataPoint.qoeValue
        )

        while (startItr.hasNext()) {
            // Draws the QoE graph, skipping points outside the graph width
            var previousDataPointLocation = currentDataPointLocation
            val dataPoint = startItr.next()
            val x = getXLocationFromTimeStamp(dataPoint.mTimeStamp, startTimeInMillis)
            if (x <= mFirstXLocation || x >= mFirstXLocation + cdnGraphWidth) {
                continue
            }
            currentDataPointLocation = createQoePoint(x, dataPoint.qoeValue)
            drawLineSegment(
                canvas,
                currentDataPointLocation,
                previousDataPointLocation,
                qoePaint,
                qoePointPaint
            )
        }
    }

    /**
     * For a [AggregatedDataPoint] this will create a QoE
     * datapoint to be plotted in the graph at the given
     * x location.
     *
     * @param qoeValue The qoe value.
     * @param x The x location for the point to draw.
     * @return A [PointF] representing xLocation and qoePosition.
     */
    fun createQoePoint(x: Float, qoeValue:Float): PointF {
        // ensure that this datapoint is within graph's maximum qoeValue
        val scaledValue = qoeValue.coerceAtMost(maxQoe)
        // find the position of point
        val yPos = mOrigin.y - ((scaledValue - minQoe) / (maxQoe - minQoe)) * cdnGraphHeight
        // Example: QoE 0 on a -3..3 range with cdnGraphHeight 200 gives y = mOrigin.y - 100.
        // Values below minQoe fall below the origin.
        return PointF(x, yPos)
    }

    /**
     * Draws labels for latency graph across X axis depending upon the start time
     * provided for the window.
     *
     * @param canvas The canvas object at which to draw
     * @param startingLocation The start time of the first label in milliseconds
     */
    fun drawLabels(canvas: Canvas, startingLocation: Long) {

        // This overrides the RIGHT alignment that draw sets for the axis values, so draw has to
        // set it again on each call.
        axisTextPaint.textAlign = Paint.Align.CENTER
        var currentLocation = startingLocation
        var x = mOrigin.x
        for (i in 0..9) {
            val position = PointF(x, mOrigin.y)
            val calculatedTime = TimeSpan.fromMilliseconds(currentLocation).toString(
                TimeUnit.SECONDS
            )
            drawXAxisLabel(canvas, position, calculatedTime, axisTextPaint)
            // Each label is 30,000 ms after the previous one, so the ten labels cover 0 s to 270 s
            // past the start.
            currentLocation += 30_000L
            // Labels are spaced (cdnGraphWidth - 5) / 10 apart. A width of 405 gives 40 px.
            x += ((cdnGraphWidth - 5f) / 10)
        }
    }

    /*
     * Latency Graph Plotting
     */
    fun drawLatencyGraph(
        canvas: Canvas,
        playHeadTimeStamp: TimeSpan,
        dataPoints: TreeSet<AggregatedDataPoint>
    ) {

        var startItr = findStartingIterator(dataPoints, playHeadTimeStamp)
        val firstDataPoint = startItr.next()
        val startTimeInMillis = firstDataPoint.mTimeStamp.totalMilliseconds

        var currentDataPointLocation = createLatencyPoint(
            getXLocationFromTimeStamp(firstDataPoint.mTimeStamp, startTimeInMillis),
            firstDataPoint.aggregatedLatencyMillis
        )

        while (startItr.hasNext()) {
            var previousDataPointLocation = currentDataPointLocation
            val dataPoint = startItr.next()
            val x = getXLocationFromTimeStamp(dataPoint.mTimeStamp, startTimeInMillis)
            if (x <= mFirstXLocation || x >= mFirstXLocation + cdnGraphWidth) {
                continue
            }
            currentDataPointLocation =
                createLatencyPoint(x, dataPoint.aggregatedLatencyMillis)
            drawLineSegment(
                canvas,
                currentDataPointLocation,
                previousDataPointLocation,
                latencyPaint,
                latencyPointPaint
            )
        }
    }

    /**
     * Singleton object to hold configuration parameters for the [CdnGraphPlotter].
     */
    object CdnGraphConfig : MediaConfigBase() {
        /**
         * The cdn graph type config
         */
        val graphType = newEnumConfigValue(
            "cdnGraph_graphType", CdnGraphType.SHOW_QOE, CdnGraphType::class.java
        ).value

        /**
         * The upper bound for latency.
         */
        val maxLatency = newIntConfigValue(
            "cdnGraph_maxLatency", 500
        ).value

        /**
         * The lower bound for latency.
         */
        val minLatency = newIntConfigValue(
            "cdnGraph_minLatency", 0
        ).value

        /**
         * The upper bound for bandwidth.
         */
        val maxBandwidth = newIntConfigValue(
            "cdnGraph_maxBandwidth", 50_000
        ).value

        /**
         * The lower bound for bandwidth.
         */
        val minBandwidth = newIntConfigValue(
            "cdnGraph_minBandwidth", 0
        ).value

        /**
         * The upper bound for qoe value.
         */
        val maxQoe = newFloatConfigValue(
            "cdnGraph_maxQoe", 3f
        ).value

        /**
         * The lower bound for qoe value.
         */
        val minQoe = newFloatConfigValue(
            "cdnGraph_minQoe", -3f
        ).value
    }

    /**
     * Enum to determine which graph to show based on the config value in the cdn graph plotter.
     */
    enum class CdnGraphType {
        /**
         * SHOW_QOE is the configured default.
         */
        SHOW_QOE, SHOW_BANDWIDTH
    }

    /**
     * The bounds are copied once when the plotter is built. Config values are read once in
     * CdnGraphConfig, so later changes don't reach an existing plotter.
     */
    val config = CdnGraphConfig

    val maxLatency = config.maxLatency
    val minLatency = config.minLatency

    val maxBandwidth = config.maxBandwidth
    val minBandwidth = config.minBandwidth
    val maxQoe = config.maxQoe
    val minQoe = config.minQoe

    /**
     * Both sizes start at 0 and must be set before drawing. With a height of 0, every point lands
     * on mOrigin.y.
     */
    var cdnGraphWidth = 0;
    var cdnGraphHeight = 0;
    /**
     * Every paint must be assigned before draw runs. Reading an unassigned lateinit property
     * throws UninitializedPropertyAccessException.
     */
    lateinit var latencyPaint: Paint
    lateinit var latencyPointPaint: Paint
    lateinit var bandwidthPaint: Paint
    lateinit var bandwidthPointPaint: Paint
    lateinit var qoePaint: Paint
    lateinit var qoePointPaint: Paint
    lateinit var rectPaint: Paint
    lateinit var cdnPaint: Paint
    lateinit var axisTextPaint: Paint
    lateinit var axisLinePaint: Paint
    companion object {
        val COLOR_VIOLET = Color.rgb(238, 130, 238)
        val COLOR_SKY_BLUE = Color.rgb(135, 206, 250)

        val COLOR_LATENCY = COLOR_VIOLET
        val COLOR_BANDWIDTH = COLOR_SKY_BLUE
        /**
         * QoE reuses the bandwidth colour. Only one of the two graphs is drawn, depending on
         * graphType.
         */
        val COLOR_QOE = COLOR_BANDWIDTH
    }
}
