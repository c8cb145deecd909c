package com.amazon.imdb.tv.mobile.app.util

import android.view.View

class Debounce {
    companion object {

        // Disables the view after each click and re-enables it once the delay has passed
        fun View.onThrottledClick(delay: Long, onClick: (View) -> Unit) {
            // Replaces any click listener already set on the view.
            setOnClickListener(ThrottledClickListener(onClick, this, delay))
        }
    }
}
