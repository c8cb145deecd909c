/*
 * On a back click, logs it, records a click action named Back under the StreamOverWifiDialog
 * metric, and then finishes playback through the fragment.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

import cylavio.Action

class PlaybackBackClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.logger.info(
            "Clicked on Back"
        )

        fragment.recordNexusMetric(
            "StreamOverWifiDialog",
            Action.newBuilder().setType("click")
                .setName("Back").build()
        )

        fragment.finishPlayback()
    }
}
