package com.amazon.video.sdk.player;

import android.webkit.WebView;

/**
 * Supplies the web view in which interactive ads are shown.
 */
public interface IVAWebViewProvider {
    /**
     * @return the web view, or null when there is none.
     */
    WebView getIvaWebView();
}
