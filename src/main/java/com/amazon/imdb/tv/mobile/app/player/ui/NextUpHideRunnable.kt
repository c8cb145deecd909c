/*
 * Hides the next-up panel and its rating, and resets the timer to empty and visible for the next
 * showing; does nothing once the fragment is detached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class NextUpHideRunnable(private val fragment: PlaybackFragment) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.nextUpView.visibility = View.GONE
            fragment.nextUpTimer.secondaryProgress = 0
            fragment.nextUpTimer.visibility = View.VISIBLE
            fragment.nextUpRegulatoryRating.visibility = View.GONE
        }
    }
}
