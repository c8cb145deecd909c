/*
 * When run, enables or disables both seek buttons together, dimming them to half opacity while
 * they are disabled so the state is visible.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

class SeekButtonsStateRunnable(
    private val fragment: PlaybackFragment,
    private val enabled: Boolean
) :
    Runnable {
    override fun run() {
        // Skip view updates once the fragment is no longer attached
        if (fragment.isAdded) {
            // Alpha and isEnabled are set as pairs: true gives 1.0 and enabled, and false gives
            // 0.5 and disabled.
            if (enabled) {
                fragment.seekForwardImageView.alpha = 1.0f
                fragment.seekForwardImageView.isEnabled = true
                fragment.seekBackImageView.alpha = 1.0f
                fragment.seekBackImageView.isEnabled = true
            } else {
                fragment.seekForwardImageView.alpha = 0.5f
                fragment.seekForwardImageView.isEnabled = false
                fragment.seekBackImageView.alpha = 0.5f
                fragment.seekBackImageView.isEnabled = false
            }
        }
    }
}
