package com.amazon.video.sdk.player;

import android.webkit.WebView;

/**
 * The player's side of an {@link IVAWebViewProvider}.
 */
public interface PlayerIVAWebViewProvider {
    /**
     * @return the web view, or null when there is none.
     */
    WebView getIvaWebView();
}
