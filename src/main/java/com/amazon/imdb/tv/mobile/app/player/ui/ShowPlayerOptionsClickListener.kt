/*
 * Returns from the selection list to the main options list by swapping which one is visible.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

class ShowPlayerOptionsClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.optionSeletionsList.visibility = View.GONE
        fragment.playerOptionsList.visibility = View.VISIBLE
    }
}
