/*
 * Shows the marketplace-specific account deletion page in the inherited web view. Opening the
 * screen logs one engagement metric, and an intercepted POST to a data-deletion URL logs a
 * completion metric; sendNexusMetric builds both and sends them as JSON. Back presses step through
 * web history before leaving.
 */
package com.amazon.imdb.tv.mobile.app.deletion

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.amazon.bolthttp.Request
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusActionType
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.webview.MAPWebviewActivity
import com.google.gson.Gson
import cylavio.Action

class AccountDeletionActivity : MAPWebviewActivity() {

    val gson = Gson()

    override fun getURL(): String {
        // UK and DE get their own entries; every other marketplace falls back to the US URL.
        return when (identityManager.getCurrentMarketplace()) {
            Marketplace.UK -> AccountDeletionURL.UK
            Marketplace.DE -> AccountDeletionURL.DE
            else -> AccountDeletionURL.US
        }.url
    }

    override fun onBackPressed() {
        run {
            // Web history is used up first, so back leaves the screen only once the page cannot go
            // back any further.
            val webview = findViewById<WebView>(R.id.webView)!!

            if (webview.canGoBack()) {
                webview.goBack()
            } else {
                return@run onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sendNexusMetric(NexusActionType.ACCOUNT_DELETION_CLICKED)
        val back = findViewById<TextView>(R.id.mBack)!!
        back.text = translationManager.getString(IMDbTVStrings.WEBVIEW_BACK)
        back.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onInterceptRequest(request: WebResourceRequest) {
        if (request.method == Request.HttpMethod.POST.name) {
            // Non-POST requests are ignored, and a null URL yields null rather than true, so no
            // metric is sent.
            if (request.getUrl()?.toString()?.contains("data-deletion") == true) {
                sendNexusMetric(NexusActionType.ACCOUNT_DELETION_COMPLETE)
            }
        }
    }

    fun sendNexusMetric(type: NexusActionType) {
        // The action name carries the user's directed id, which becomes null if getDirectedId
        // returns null.
        val action = Action.newBuilder()
            .setType(type.name)
            .setName(identityManager.getDirectedId()?.id)
            .build()
        val nexusMetricData = NexusMetricData(
            pageType = "Settings",
            pageSubType = "empty",
            Action = action
        )
        metricsLogger.recordEngagmentMetric(
            gson.toJson(nexusMetricData)
        )
    }

}
