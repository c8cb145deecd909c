/*
 * The click is logged under the StreamOverWifiDialog metric, the dialog is dismissed, and
 * finishPlayback then destroys the player and removes the fragment, in that order.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View
import cylavio.Action

/**
 * "Back to details" on the wifi-only notice: leaves the player.
 */
class BackToDetailClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.recordNexusMetric("StreamOverWifiDialog", Action.newBuilder().setType("click").setName("BackToDetail").build())
        fragment.streamOnWifiAlertDialog.dismiss()
        fragment.finishPlayback()
    }
}
