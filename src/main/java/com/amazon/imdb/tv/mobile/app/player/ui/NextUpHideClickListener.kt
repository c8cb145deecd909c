package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

/**
 * Hide the next up movie card and cancels the next up timer when user initiates it.
 */
class NextUpHideClickListener(private val fragment: PlaybackFragment): View.OnClickListener {

  override fun onClick(view: View?) {
    fragment.logger.info("Next Up hide button clicked")
    // Also cancels the countdown, so hiding the card stops the timer too.
    fragment.playerPresenter.onNextUpHidden()
    fragment.nextUpCountDownTimer.cancel()
  }

}
