/*
 * Runs UseCellularDataDialogRunnable directly on the current thread, but only while the fragment
 * is still added.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

/**
 * After the viewer allowed mobile data: tells them it is now used.
 */
class StreamOverWifiDismissRunnable(private val fragment: PlaybackFragment) : Runnable {
    override fun run() {
        if (fragment.isAdded) {
            UseCellularDataDialogRunnable(fragment).run()
        }
    }
}
