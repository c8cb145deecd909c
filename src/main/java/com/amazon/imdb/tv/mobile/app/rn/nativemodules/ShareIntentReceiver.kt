/*
 * Records which app a share went to once Android's share chooser reports its pick through a
 * broadcast. Each onReceive looks up the metrics logger from the application component and reads
 * the chosen package and the contentId extra, falling back to "unknown" for either. It then
 * records a counter and an engagement event serialized to JSON from a NexusMetricData.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.google.gson.Gson
import cylavio.Action

class ShareIntentReceiver : BroadcastReceiver() {
    /**
     * Set at the start of every onReceive, so it must not be read before the first broadcast
     * arrives.
     */
    lateinit var metricsLogger: MetricsLogger
    private val logger by piiAwareLogger()

    override fun onReceive(context: Context, intent: Intent) {
        metricsLogger = ((context.applicationContext as MainApplication).appComponent as DaggerAppComponent).metricsLoggerProvider.get()
        val chosenComponent: ComponentName? = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        val selectedPackage = chosenComponent?.packageName ?: "unknown"
        val extras = intent.extras
        var contentId = "unknown"
        // Only a String value is taken; a missing extra or a value of another type leaves
        // "unknown".
        if (extras?.get("contentId") is String) {
            contentId = intent.extras?.get("contentId") as String
        }
        logger.debug("Shared to $selectedPackage")
        metricsLogger.recordOECounterMetric("ShareTo_$selectedPackage")
        // For package a.b.c and content id X, this gives an Action named X of type
        // "share_success_ShareTo_a.b.c".
        val json = Gson().toJson(
                NexusMetricData(
                        pageType = "Details",
                        pageSubType = "ShareDrawer",
                        from = "empty",
                        Action = Action.newBuilder()
                                .setName(contentId)
                                .setType("share_success_ShareTo_$selectedPackage")
                                .build()))
        metricsLogger.recordEngagmentMetric(json)
    }

    companion object
}
