/*
 * Runs the click callback, then blocks further clicks for delay milliseconds.
 */
package com.amazon.imdb.tv.mobile.app.util

import android.view.View

class ThrottledClickListener(
        private val onClick: (View) -> Unit,
        private val view: View,
        private val delay: Long
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The callback gets the stored view, not the clicked one.
        onClick.invoke(this.view)
        this.view.isClickable = false
        this.view.postDelayed(ClickableResetRunnable(this.view), delay)
    }
}
