package com.amazon.imdb.tv.mobile.app.webview

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.contact.ContactUsActivity
import com.amazon.imdb.tv.mobile.app.contact.ContactUsURL
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.deletion.AccountDeletionActivity
import com.amazon.imdb.tv.mobile.app.deletion.AccountDeletionURL
import com.amazon.imdb.tv.mobile.app.metrics.RecordedMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class MAPWebviewActivityTest {
    /**
     * A22: the contact and account-deletion screens open their marketplace's page with the device cookies on its
     * domain; back leaves the screen; the deletion screen counts the visit and the deletion form's POST.
     */
    @Test
    fun webScreensOpenTheMarketplacePage() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val metrics = RecordedMetrics((app.appComponent as DaggerAppComponent).providesARTNativeMetricsManagerProvider.get())
        app.identityManager.saveCurrentMarketplace(Marketplace.UK)
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        val webView = contact.requireViewById<WebView>(R.id.webView)
        assertEquals(ContactUsURL.EU.url, shadowOf(webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(".amazon.co.uk").contains("appMarketplace=${Marketplace.UK.obfuscatedMarketplaceId}"))
        contact.requireViewById<TextView>(R.id.mBack).performClick()
        assertTrue(contact.isFinishing)

        app.identityManager.saveCurrentMarketplace(Marketplace.DE)
        val deletion = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()
        val deletionView = deletion.requireViewById<WebView>(R.id.webView)
        assertEquals(AccountDeletionURL.DE.url, shadowOf(deletionView).lastLoadedUrl)
        fun request(method: String, url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(deletionView).webViewClient
        client.shouldInterceptRequest(deletionView, request("GET", AccountDeletionURL.DE.url))
        client.shouldInterceptRequest(deletionView, request("POST", AccountDeletionURL.DE.url))
        assertEquals(listOf("ACCOUNT_DELETION_CLICKED", "ACCOUNT_DELETION_COMPLETE"),
            metrics.get().filter { it.contains("ACCOUNT_DELETION") }.map { Regex("ACCOUNT_DELETION_[A-Z]+").find(it)!!.value })
    }
}
