/*
 * Returns the player options UI to its closed state: the menu button is shown again while the exit
 * button, both option lists and their container are gone.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * Hide player options menu.
 */
class ResetOptionsClickListener(private val fragment: PlaybackFragment): View.OnClickListener {

  override fun onClick(view: View?) {
    fragment.playerOptionsMenuButton.visibility = View.VISIBLE
    fragment.playerOptionsExitButton.visibility = View.GONE
    fragment.playerOptionsList.visibility = View.GONE
    fragment.optionSeletionsList.visibility = View.GONE
    fragment.playerOptionsLayout.visibility = View.GONE
  }

}
