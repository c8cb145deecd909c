/*
 * Adapts an IVAWebViewProvider to PlayerIVAWebViewProvider by forwarding getIvaWebView, including
 * a null result.
 */
package com.amazon.video.sdk.player

import android.webkit.WebView

class IVAWebViewProviderImpl(
    private val provider: IVAWebViewProvider
) : PlayerIVAWebViewProvider {
    override fun getIvaWebView(): WebView? = provider.getIvaWebView()
}
