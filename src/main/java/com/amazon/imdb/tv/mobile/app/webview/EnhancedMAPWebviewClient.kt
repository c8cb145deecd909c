package com.amazon.imdb.tv.mobile.app.webview

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.amazon.identity.auth.device.api.MAPAndroidWebViewClient
import kotlin.reflect.KFunction1

/**
 * WebViewClient where a WebResourceRequest interceptor can be provided.
 *
 * @param activity: The activity that owns the MAPAndroidWebViewClient.
 * @param onInterceptRequest: [WebResourceRequest] interceptor.
 */
class EnhancedMAPWebviewClient(
    activity: Activity,
    private val onInterceptRequest: KFunction1<WebResourceRequest, Unit>
) : MAPAndroidWebViewClient(activity) {
    /**
     * Android calls this off the UI thread, so the interceptor must not touch views. It only
     * observes the request. Null requests are skipped, and the response always comes from the MAP
     * client.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        request?.let { onInterceptRequest(it) }
        return super.shouldInterceptRequest(view, request)
    }
}
