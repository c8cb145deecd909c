/*
 * Base activity that shows a page in a WebView driven by the MAP web view client for Amazon
 * sign-in. onCreate pulls its managers from the app's Dagger component, inflates the layout, and
 * loads the URL that the subclass returns from getURL. It then writes cookies describing the app
 * and device through CantileverCookieManager and makes the close button trigger back navigation.
 * Subclasses may override onInterceptRequest, which EnhancedMAPWebviewClient calls for each
 * non-null request before MAP's own handling.
 */
package com.amazon.imdb.tv.mobile.app.webview

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.constants.PlatformConstants
import com.amazon.imdb.tv.mobile.app.contact.CantileverCookieManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import java.util.Locale

/**
 * Webview Activity able to handle Amazon authentication using MAPAndroidWebViewClient.
 */
abstract class MAPWebviewActivity : AppCompatActivity() {
    /**
     * IdentityManager instance which gives access to user account information.
     */
    lateinit var identityManager: IdentityManager
    /**
     * Supplies the localized label for the close button.
     */
    lateinit var translationManager: TranslationManager

    /**
     * MetricsLogger used to log analytics for the webview.
     */
    lateinit var metricsLogger: MetricsLogger

    /**
     * All three lateinit fields are assigned only here, so reading them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as MainApplication).let {
            // The cast throws ClassCastException if the application's component is any other type.
            val appComponent = it.appComponent as DaggerAppComponent
            identityManager = appComponent.providesIdentityManagerProvider.get()
            translationManager = appComponent.providesTranslationManagerProvider.get()
            metricsLogger = appComponent.metricsLoggerProvider.get()
        }

        setContentView(R.layout.webview_layout)

        // requireViewById throws if the id is absent, so this lookup must come after
        // setContentView.
        val toolbar: Toolbar = this.requireViewById(R.id.toolbar)
        delegate.setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Empty title and subtitle, together with the hidden title display, keep the toolbar free
        // of text.
        toolbar.setTitle(STRING_EMPTY)
        toolbar.setSubtitle(STRING_EMPTY)

        val webView = requireViewById<WebView>(R.id.webView)
        // The bound reference dispatches virtually, so a subclass override of onInterceptRequest
        // is the one invoked.
        webView.setWebViewClient(EnhancedMAPWebviewClient(this, ::onInterceptRequest))
        webView.loadUrl(getURL())
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        val cookieManager = CantileverCookieManager(identityManager, CookieManager.getInstance())

        cookieManager.apply {
            setCookie("appName", "com.amazon.imdb.tv.mobile.app")
            setCookie("appVersionCode", "1.18.0")
            setCookie("deviceName", Build.MODEL)
            // When getDSN returns null, the safe call yields null and toString turns it into the
            // text "null".
            setCookie("deviceSerialNumber", identityManager.getDSN()?.id.toString())
            setCookie("deviceType", identityManager.getDeviceType()?.id)
            setCookie("displayLocale", Locale.getDefault().toString())
            setCookie("osVersion", PlatformConstants.OS_VERSION)
            setCookie("osName", "Android")
            setCookie("manufacturer", Build.MANUFACTURER)
            setCookie("appMarketplace", identityManager.getCurrentMarketplace().obfuscatedMarketplaceId)
            setCookie("theme", "dark") // Forcing dark theme
        }

        val closeButton: TextView = requireViewById(R.id.mClose)
        closeButton.setText(
            translationManager.getString(
                IMDbTVStrings.WEBVIEW_CLOSE
            )
        )
        closeButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Phones are locked to portrait, while devices whose isTablet resource is true keep free
        // rotation.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * onCreate does not catch this exception, so a subclass that throws it makes onCreate fail.
     */
    @Throws(MarketplaceUnavailableException::class)
    abstract fun getURL(): String

    /**
     * WebResourceRequest interceptor to be used to perform event specific operations.
     */
    open fun onInterceptRequest(request: WebResourceRequest) { }

    companion object {
        /**
         * Used to blank the toolbar title and subtitle.
         */
        const val STRING_EMPTY = ""
    }
}
