/*
 * Marks one ad-break timeline index as watched on the seek bar, then recomputes the ad-break
 * positions and asks for a redraw.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

class MarkAdBreakWatchedRunnable(
    private val fragment: PlaybackFragment,
    private val timelineIndex: Long
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            val alreadyWatched = seekBar.watchedAdsTimelineIndices.contains(timelineIndex)
            // A repeated post for an index already present adds no duplicate and skips the
            // recalculation and redraw.
            if (!alreadyWatched) {
                seekBar.watchedAdsTimelineIndices.add(timelineIndex)
                seekBar.calcAdBreakPositions()
                seekBar.postInvalidate()
            }
        }
    }
}
