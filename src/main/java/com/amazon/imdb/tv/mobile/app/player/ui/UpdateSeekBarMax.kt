/*
 * Runnable that sets the seek bar maximum; a zero or negative duration falls back to 100.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

class UpdateSeekBarMax(private val fragment: PlaybackFragment, private val duration: Int): Runnable {

    override fun run() {
        if (fragment.isAdded) {
            fragment.seekBar.max = if (duration <= 0) 100 else duration
        }
    }
}
