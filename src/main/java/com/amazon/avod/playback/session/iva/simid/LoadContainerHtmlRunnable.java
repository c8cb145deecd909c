/*
 * Restarts loading of the SIMID container page in a WebView and stamps the handler's load start
 * time with the elapsed-realtime clock just before the load begins.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.os.SystemClock;
import android.webkit.WebView;

import javax.annotation.Nonnull;

/**
 * Records the load start time and loads the SIMID container HTML.
 */
public final class LoadContainerHtmlRunnable
      implements Runnable
{
   public final AdClipSimidCreativeJSHandler mHandler;
   public final WebView mWebView;

   public LoadContainerHtmlRunnable(@Nonnull final AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler, @Nonnull final WebView webView)
   {
      mHandler = adClipSimidCreativeJSHandler;
      mWebView = webView;
   }

   @Override
   public final void run()
   {
      AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler = mHandler;
      WebView webView = mWebView;

      // The time is set on every run, with no retry check. Each call therefore resets the measured
      // start to the moment of this load.
      adClipSimidCreativeJSHandler.mLoadStartTimeInMs.set(SystemClock.elapsedRealtime());
      webView.loadUrl(AdClipSimidCreativeJSHandler.AMAZON_SIMID_CONTAINER_HTML);
   }
}
