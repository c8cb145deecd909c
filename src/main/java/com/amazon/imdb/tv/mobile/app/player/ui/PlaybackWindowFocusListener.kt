package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.ViewTreeObserver

/**
 * Re-applies the fullscreen system UI flags whenever the window gains focus.
 */
class PlaybackWindowFocusListener(private val fragment: PlaybackFragment) :
    ViewTreeObserver.OnWindowFocusChangeListener {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Acts only on gaining focus, so the flags are applied again each time the window regains
        // focus.
        if (hasFocus) {
            // Immersive sticky fullscreen flags that hide the status and navigation bars.
            fragment.activity?.window?.decorView?.systemUiVisibility = 5894
        }
    }
}
