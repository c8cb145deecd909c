/*
 * Makes the held view clickable again when run, after ThrottledClickListener's delay.
 */
package com.amazon.imdb.tv.mobile.app.util

import android.view.View

class ClickableResetRunnable(private val view: View) : Runnable {

    override fun run() {
        view.isClickable = true
    }
}
