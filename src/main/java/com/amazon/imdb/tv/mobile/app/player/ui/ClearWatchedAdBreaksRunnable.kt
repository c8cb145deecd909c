/*
 * Empties the seek bar's watched ad-break indices, but does nothing once isAdded is false.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

class ClearWatchedAdBreaksRunnable(
    private val fragment: PlaybackFragment
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            seekBar.watchedAdsTimelineIndices.clear()
        }
    }
}
