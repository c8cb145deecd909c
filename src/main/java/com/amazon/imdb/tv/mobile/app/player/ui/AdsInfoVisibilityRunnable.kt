/*
 * Shows or hides the fragment's ads info view when run, and does nothing once the fragment is
 * detached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class AdsInfoVisibilityRunnable(
    private val fragment: PlaybackFragment,
    private val visible: Boolean
) :
    Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.adsInfo.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
