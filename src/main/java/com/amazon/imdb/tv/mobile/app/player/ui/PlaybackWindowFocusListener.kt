/*
 * Restores immersive fullscreen mode each time the playback window regains focus, by rewriting the
 * decor view's system UI flags.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View
import android.view.ViewTreeObserver

/**
 * Re-applies the fullscreen system UI flags whenever the window gains focus.
 */
class PlaybackWindowFocusListener(private val fragment: PlaybackFragment) :
    ViewTreeObserver.OnWindowFocusChangeListener {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus loss is ignored; only a regain rewrites the flags.
        if (hasFocus) {
            // The assignment overwrites all prior flags; a detached fragment makes the safe-call
            // chain skip it.
            fragment.activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }
}
