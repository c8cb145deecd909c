/*
 * Points the shared web-view screen at a Contact Us page chosen by the current marketplace. It
 * also takes over the back label, so a tap steps back through the web view's history until the
 * form's thank-you page is reached.
 */
package com.amazon.imdb.tv.mobile.app.contact

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.webview.MAPWebviewActivity

class ContactUsActivity : MAPWebviewActivity() {
    @Throws(MarketplaceUnavailableException::class)
    override fun getURL(): String {
        val url =
            when (identityManager.getCurrentMarketplace()) {
                // UK and DE share the EU page; every other marketplace value falls through to NA.
                Marketplace.UK, Marketplace.DE -> ContactUsURL.EU

                else -> ContactUsURL.NA
            }

        return url.url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.mBack)!!.apply {
            text = translationManager.getString(IMDbTVStrings.WEBVIEW_BACK)

            setOnClickListener {
                val webView = this@ContactUsActivity.findViewById<WebView>(R.id.webView)!!
                // A null URL makes the check below evaluate to null != true, which is true, so
                // history navigation still happens when the web view can go back.
                val url = webView.url

                // Leave the page instead of going back once the form has been submitted
                if (webView.canGoBack() && url?.contains("thankyou") != true) {
                    webView.goBack()
                } else {
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }
}
