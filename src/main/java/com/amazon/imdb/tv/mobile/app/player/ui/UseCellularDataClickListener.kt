/*
 * Handles the choice to stream over cellular data. It logs the click and records a metric, then
 * dismisses the Wi-Fi dialog. It stores wifiOnly as "false" in preferences and posts a dismiss
 * runnable to the UI thread.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.view.View

import cylavio.Action

class UseCellularDataClickListener(private val fragment: PlaybackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.logger.info("Clicked on Use Cellular Data")
        fragment.recordNexusMetric(
            "StreamOverWifiDialog",
            Action.newBuilder().setType("click").setName("UseCellularData").build()
        )
        fragment.streamOnWifiAlertDialog.dismiss()
        fragment.streamOnWifiSharedPreferences.edit()
            .putString("wifiOnly", "false").apply()
        fragment.activity?.runOnUiThread(
            StreamOverWifiDismissRunnable(
                fragment
            )
        )
    }
}
