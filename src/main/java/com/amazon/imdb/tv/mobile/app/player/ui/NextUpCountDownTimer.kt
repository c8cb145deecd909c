/*
 * Ticks every 100 ms and fills secondaryProgress in proportion to elapsed time: with max 100 and
 * 2500 ms left, 100 × 7500 / 10000 gives 75. onFinish forces the bar full, since no tick reports
 * zero remaining, then starts the title as an automatic start.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.os.CountDownTimer
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusActionType
import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps
import com.amazon.imdb.tv.mobile.app.player.startNewContent

/**
 * Fills the next-up timer bar over ten seconds, then plays the next title.
 */
class NextUpCountDownTimer(private val fragment: PlaybackFragment, private val props: StartPlaybackProps) :
    CountDownTimer(COUNTDOWN_MS, TICK_MS) {

    override fun onTick(millisUntilFinished: Long) {
        fragment.nextUpTimer.secondaryProgress =
            (fragment.nextUpTimer.max * (COUNTDOWN_MS - millisUntilFinished) / COUNTDOWN_MS).toInt()
    }

    override fun onFinish() {
        fragment.nextUpTimer.secondaryProgress = fragment.nextUpTimer.max
        startNewContent(fragment, props, NexusActionType.AUTO_START_CONTENT)
    }

    companion object {
        const val COUNTDOWN_MS = 10000L
        const val TICK_MS = 100L
    }
}
