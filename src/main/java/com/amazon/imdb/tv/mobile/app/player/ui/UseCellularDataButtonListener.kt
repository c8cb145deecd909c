/*
 * Passes the whole click to the fragment and ignores which view was clicked.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * "OK" on the mobile-data notice: closes it and plays again.
 */
class UseCellularDataButtonListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.dismissDialogAndReloadPlayer()
    }
}
