/*
 * Draws cue-point markers on a seek bar for ad breaks not yet watched. A caller sets timeline,
 * watchedAdsTimelineIndices and millisPerStep, then calls calcAdBreakPositions once the view has a
 * width. That method turns each unwatched break's start time into an x pixel position. onDraw lets
 * the base seek bar draw first, then paints an outer and an inner oval at each position and
 * repaints the thumb over them.
 */
package com.amazon.imdb.tv.mobile.app.player.ui.seekbar

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSeekBar

import com.amazon.imdb.tv.mobile.app.R
import com.amazon.video.sdk.player.timeline.ContentType
import com.amazon.video.sdk.player.timeline.Timeline
import com.amazon.video.sdk.player.timeline.TimelineItem

import org.slf4j.Logger

/**
 * AdTimelineSeekBar is to supports showing ad cue points
 * In addition, it render a timeline that includes ads
 */
class AdTimelineSeekBar(context: Context, attributeSet: AttributeSet) : AppCompatSeekBar(context, attributeSet) {
    private val logger: Logger by piiAwareLogger()

    private var outerPointTickPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var innerPointTickPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var barWidth: Int = 0
    private var adBreakCount = 0
    /**
     * Pixel x of each break, parallel to adBreakStartTimes, with -1 for a break past max; it is
     * only allocated when a break exists, and onDraw only reads it when adBreakCount is above
     * zero.
     */
    private lateinit var adBreakStartLocations: IntArray
    private lateinit var adBreakStartTimes: List<Long>

    /**
     * The seek bar view displays this thumbImage.
     */
    private lateinit var thumbImage: Drawable

    /**
     * The timeline that represents all the ads and feature content.
     */
    lateinit var timeline: Timeline
  
    /**
     * Indices of the timeline items whose ads were already watched.
     */
    val watchedAdsTimelineIndices: MutableSet<Long> = mutableSetOf()
    var featureDuration: Long = 0

    /**
     * How many milliseconds of content time each progress step represents.
     */
    var millisPerStep: Long = 0

    /**
     * The thumb drawable is captured here so onDraw can paint it again after the cue points.
     */
    init {
        this.thumbImage = thumb
        outerPointTickPaint.color = context.resources.getColor(R.color.outer_cue_point)
        innerPointTickPaint.color = context.resources.getColor(R.color.inner_cue_point)
    }

    /**
     * Computes the x positions of the cue points for the ad breaks that were not watched yet.
     */
    fun calcAdBreakPositions() {
        // Without a laid-out width nothing can be mapped, so the previous positions and count are
        // kept.
        if (this.width <= 0) return

        this.progressDrawable?.let {
            val top = it.bounds.top
            val bottom = it.bounds.bottom
        }
            ?: run {
                logger.error("Unexpected missing or unmeasured progressDrawable in AdTimelineSeekBar.")
            }

        barWidth = this.width - this.paddingLeft - this.paddingRight

        // An ad break starts at the beginning or where a feature item ends before an unwatched ad
        val generatedAdBreakStartTimes = ArrayList<Long>()
        var previousItem: TimelineItem? = null
        // Only the first unwatched ad after a feature starts a break. For items [ad, feature
        // ending at 600000, ad, ad] with nothing watched, the starts are 0 and 600000; the last ad
        // follows an ad and adds nothing, as does a feature with a null endTime.
        timeline.items.forEachIndexed { index, item ->
            if (item.contentInfo.contentType == ContentType.ADVERTISEMENT &&
                !watchedAdsTimelineIndices.contains(index.toLong())
            ) {
                val previous = previousItem
                if (previous == null) {
                    generatedAdBreakStartTimes.add(0L)
                } else if (previous.contentInfo.contentType == ContentType.FEATURE) {
                    previous.endTime?.let { generatedAdBreakStartTimes.add(it) }
                }
            }
            previousItem = item
        }
        
        this.adBreakStartTimes = generatedAdBreakStartTimes
        adBreakCount = generatedAdBreakStartTimes.size

        if (adBreakCount == 0) return

        adBreakStartLocations = IntArray(adBreakCount)
        for (i in 0 until adBreakCount) {
            // Time becomes progress steps, then track pixels: with millisPerStep 1000, max 100,
            // barWidth 500 and paddingLeft 20, a break at 30000 ms is step 30, so x =
            // 30*500/100+20 = 170; a break at 200000 ms is step 200, past max, giving -1.
            // millisPerStep must be nonzero here, since Long division by zero throws.
            adBreakStartLocations.set(
                i, run {
                    val value = adBreakStartTimes[i]
                    (value / millisPerStep).toInt()
                }.let { if (it > max) -1 else (it * barWidth / max) + paddingLeft }
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Both ovals are centred vertically on the middle of the progress drawable bounds, each as
        // tall as its own cue-point width dimension.
        val outerRadiusTop = ((progressDrawable.bounds.top + progressDrawable.bounds.bottom) - context.resources.getDimension(R.dimen.outer_cue_point_width)) / 2f
        val outerRadiusBottom = outerRadiusTop + context.resources.getDimension(R.dimen.outer_cue_point_width)

        val innerRadiusTop = ((progressDrawable.bounds.top + progressDrawable.bounds.bottom) - context.resources.getDimension(R.dimen.inner_cue_point_width)) / 2f
        val innerRadiusBottom = innerRadiusTop + context.resources.getDimension(R.dimen.inner_cue_point_width)

        for (i in 0 until adBreakCount) {
            // Skips -1 entries and also a break at exactly paddingLeft, which is where a break at
            // time 0 maps.
            if (adBreakStartLocations[i] > paddingLeft) {
                // The outer oval starts one thumb radius left of the break position, and the inner
                // oval is centred horizontally inside it.
                val outerStartX = adBreakStartLocations[i] - context.resources.getDimension(R.dimen.seek_bar_thumb_size_radius)
                val outerEndX = outerStartX + context.resources.getDimension(R.dimen.outer_cue_point_width)
                val innerStartX = outerStartX + ((context.resources.getDimension(R.dimen.outer_cue_point_width) - context.resources.getDimension(R.dimen.inner_cue_point_width)) / 2f)
                val innerEndX = innerStartX + context.resources.getDimension(R.dimen.inner_cue_point_width)
                if (canvas != null) {
                    canvas.drawOval(
                        outerStartX,
                        outerRadiusTop,
                        outerEndX,
                        outerRadiusBottom,
                        outerPointTickPaint
                    )
                }
                if (canvas != null) {
                    canvas.drawOval(
                        innerStartX,
                        innerRadiusTop,
                        innerEndX,
                        innerRadiusBottom,
                        innerPointTickPaint
                    )
                }
            }
        }

        // The thumb is painted again, shifted into the padded track by thumbOffset, so it sits
        // above the cue points rather than under them.
        if (adBreakCount > 0) {
            canvas?.save()
            canvas?.translate(paddingLeft.toFloat() - thumbOffset, paddingTop.toFloat())
            if (canvas != null) {
                thumbImage.draw(canvas)
                canvas.restore()
            }
        }
    }
}
