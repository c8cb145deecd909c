/*
 * Moves the seek bar to a fraction of its range, unless the fragment is detached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

class SetSeekBarProgressRunnable(
    private val fragment: PlaybackFragment,
    private val fraction: Double
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            // Truncates toward zero: 0.5 with max 1000 gives 500, and 0.999 with max 10 gives 9.
            val cappedPosition = (fraction * seekBar.max).toInt()
            seekBar.progress = cappedPosition
        }
    }
}
