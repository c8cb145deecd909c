/*
 * Click handler that passes straight to the fragment to dismiss its dialog and reload the player.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class DismissDialogReloadClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.dismissDialogAndReloadPlayer()
    }
}
