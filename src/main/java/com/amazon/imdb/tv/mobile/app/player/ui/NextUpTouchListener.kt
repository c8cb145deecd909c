package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.MotionEvent
import android.view.View

/**
 * When the NextUp view is clicked ensure the Next Up is cancelled and move the progress bar to the end.
 */
class NextUpTouchListener(private val fragment: PlaybackFragment): View.OnTouchListener {

  override fun onTouch(view: View?, event: MotionEvent?): Boolean {
    fragment.logger.info("Touch event on Next Up. Canceling the timer")
    fragment.nextUpCountDownTimer.cancel()
    fragment.nextUpTimer.secondaryProgress = fragment.nextUpTimer.max

    // Returns false so the touch is not consumed and normal handling of the view continues.
    return false
  }

}
