/*
 * Runs one scheduled retry of the container page: it asks for a network info refresh, raises the
 * client's attempt count, and reloads the configured container URL. IVAWebViewClient posts it to
 * the main looper after a failed load.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.webkit.WebView;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.playback.config.IVAServerConfig;

class RefreshNetworkAndReload implements Runnable {
    private final WebView mView;
    private final IVAWebViewClient mWebViewClient;

    public RefreshNetworkAndReload(final IVAWebViewClient webViewClient, final WebView view) {
        this.mWebViewClient= webViewClient;
        this.mView = view;
    }

    @Override
    public void run() {
        // The refresh is asynchronous, so the reload below may start before it completes.
        NetworkConnectionManager.SingletonHolder.sInstance.refreshNetworkInfoAsync();
        // The count is raised before loadUrl so the resulting onPageStarted sees a nonzero count
        // and keeps the first start time.
        final int loadAttemptCount = mWebViewClient.getLoadAttemptCount() + 1;
        mWebViewClient.setLoadAttemptCount(loadAttemptCount);
        mView.loadUrl(IVAServerConfig.SingletonHolder.INSTANCE.getSimidContainerUrl());
    }
}
