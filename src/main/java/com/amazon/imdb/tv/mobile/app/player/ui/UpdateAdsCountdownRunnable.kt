/*
 * Updates the ad countdown label and animates the countdown progress bar from the ad's total
 * length and current position.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import kotlin.math.ceil

class UpdateAdsCountdownRunnable(
    private val fragment: PlaybackFragment,
    private val totalMillis: Long,
    private val positionMillis: Long
) : Runnable {
    override fun run() {
        fragment.run {
            if (!isAdded) return
            // Integer division truncates: 65,900 ms left gives 65 seconds, and anything under
            // 1,000 ms gives 0.
            val remainingSeconds = ((totalMillis - positionMillis) / 1000).toInt()
            adsCountdownTimer.text = if (remainingSeconds < 60) {
                "$remainingSeconds"
            } else {
                val minutes = remainingSeconds / 60
                val seconds = remainingSeconds % 60
                // Pads single-digit seconds, so 65 s shows as 1:05 and 130 s as 2:10.
                if (seconds > 9) "$minutes:$seconds" else "$minutes:0$seconds"
            }
            // At zero the bar is set straight to its max.
            if (remainingSeconds == 0) {
                setAdsProgressAnimate(
                    adsCountdownProgressBar, adsCountdownProgressBar.max
                )
            } else {
                // ceil rounds up: position 2,500 of 30,000 ms with max 100 gives 8.33, which
                // becomes 9.
                setAdsProgressAnimate(
                    adsCountdownProgressBar,
                    ceil(
                        (positionMillis.toDouble() / totalMillis.toDouble()) * adsCountdownProgressBar.max
                    ).toInt()
                )
            }
        }
    }
}
