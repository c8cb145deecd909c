/*
 * Applies a new timeline to the seek bar while the fragment is attached, deriving its duration and
 * step size, recomputing ad break positions and requesting a redraw.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import com.amazon.imdb.tv.mobile.app.player.util.TimelineUtils
import com.amazon.video.sdk.player.timeline.Timeline

class PlaybackTimelineRunnable(private val fragment: PlaybackFragment, private val timeline: Timeline) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.seekBar.timeline = timeline
            fragment.seekBar.featureDuration = TimelineUtils.getFeatureDurationMillis(timeline)
            // For example, a 600000 ms feature on a max of 1000 gives 600 ms per step.
            fragment.seekBar.millisPerStep = fragment.seekBar.featureDuration / fragment.seekBar.max
            fragment.seekBar.calcAdBreakPositions()
            fragment.seekBar.postInvalidate()
        }
    }
}
