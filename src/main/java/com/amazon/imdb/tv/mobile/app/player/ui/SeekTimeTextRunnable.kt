package com.amazon.imdb.tv.mobile.app.player.ui

/**
 * Sets the fragment's seek time label to the given text.
 */
class SeekTimeTextRunnable(
    private val fragment: PlaybackFragment,
    private val seekTimeText: String
) :
    Runnable {
    override fun run() {
        // Skip view updates once the fragment is no longer attached
        if (fragment.isAdded) {
            fragment.seekTimeTextView.text = seekTimeText
        }
    }
}
