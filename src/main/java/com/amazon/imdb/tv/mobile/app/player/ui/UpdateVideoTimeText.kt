/*
 * Runnable that writes the current video time text while the fragment is attached.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

class UpdateVideoTimeText(private val fragment: PlaybackFragment, private val text: String): Runnable {

    override fun run() {
        if (fragment.isAdded) {
            fragment.videoTimeText.text = text
        }
    }
}
