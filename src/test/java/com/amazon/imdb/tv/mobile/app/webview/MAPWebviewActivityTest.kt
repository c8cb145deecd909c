/*
 * Opens the contact and account-deletion web screens the way JS does. It creates the external
 * component with an activity name, reads the intent that component starts for a result, and then
 * builds that activity from the intent. The current marketplace is saved before each screen is
 * opened, because the page loaded and the cookie domain follow it. The deletion part feeds
 * hand-built WebResourceRequests straight to the WebView's client and reads the metrics recorder.
 */
package com.amazon.imdb.tv.mobile.app.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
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
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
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
     * The contact and account-deletion screens JS opens show their marketplace's page with the device cookies
     * on its domain; back leaves the screen and JS hears the modal closed; the deletion screen counts the visit
     * and the deletion form's POST.
     */
    @Test
    fun webScreensOpenTheMarketplacePage() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val metrics = RecordedMetrics((app.appComponent as DaggerAppComponent).providesARTNativeMetricsManagerProvider.get())
        val host = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Adds the component's view and idles the looper so that its startActivityForResult runs,
        // then returns the intent it started.
        fun open(name: String): Intent {
            val screen = app.externalComponents["MyExternalComponent"]!!.create(host, app.reactNativeHost.reactInstanceManager,
                JSONObject("""{"activityName":"$name"}"""))
            host.requireViewById<ViewGroup>(android.R.id.content).addView(screen.asView())
            shadowOf(host.mainLooper).idle()
            return shadowOf(host).nextStartedActivityForResult.intent
        }
        // The UK marketplace is expected to open the EU contact page.
        app.identityManager.saveCurrentMarketplace(Marketplace.UK)
        val contactIntent = open("ContactUsActivity")
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java, contactIntent).setup().get()
        val webView = contact.requireViewById<WebView>(R.id.webView)
        assertEquals(ContactUsURL.EU.url, shadowOf(webView).lastLoadedUrl)
        // The device cookie on the UK domain carries the UK marketplace id.
        assertTrue(CookieManager.getInstance().getCookie(".amazon.co.uk").contains("appMarketplace=${Marketplace.UK.obfuscatedMarketplaceId}"))
        // Clicking back finishes the contact screen.
        contact.requireViewById<TextView>(R.id.mBack).performClick()
        assertTrue(contact.isFinishing)
        // Delivering the cancelled result to the host makes DismissModalEvent the last event JS
        // received.
        shadowOf(host).receiveResult(contactIntent, Activity.RESULT_CANCELED, null)
        assertEquals("DismissModalEvent", app.reactNativeHost.reactInstanceManager.currentReactContext!!.emittedEvents.last().key)

        // Switching to DE before opening selects the DE deletion page.
        app.identityManager.saveCurrentMarketplace(Marketplace.DE)
        val deletion = Robolectric.buildActivity(AccountDeletionActivity::class.java, open("AccountDeletionActivity")).setup().get()
        val deletionView = deletion.requireViewById<WebView>(R.id.webView)
        assertEquals(AccountDeletionURL.DE.url, shadowOf(deletionView).lastLoadedUrl)
        // A minimal request in which only the method and the URL vary.
        fun request(method: String, url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(deletionView).webViewClient
        // The GET is expected to count as ACCOUNT_DELETION_CLICKED and the POST as
        // ACCOUNT_DELETION_COMPLETE. The returned responses are not used.
        client.shouldInterceptRequest(deletionView, request("GET", AccountDeletionURL.DE.url))
        client.shouldInterceptRequest(deletionView, request("POST", AccountDeletionURL.DE.url))
        // The regex pulls the event name out of each recorded entry, and the order must match the
        // order of the two requests.
        assertEquals(listOf("ACCOUNT_DELETION_CLICKED", "ACCOUNT_DELETION_COMPLETE"),
            metrics.get().filter { it.contains("ACCOUNT_DELETION") }.map { Regex("ACCOUNT_DELETION_[A-Z]+").find(it)!!.value })
    }
}
