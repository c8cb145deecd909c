/*
 * Shows or hides the playback loading spinner, using GONE when hidden, and only while the fragment
 * is attached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class LoadingSpinnerVisibilityRunnable(private val fragment: PlaybackFragment, private val visible: Boolean) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            fragment.loadingSpinner.visibility = if(visible) View.VISIBLE else View.GONE
        }
    }
}
