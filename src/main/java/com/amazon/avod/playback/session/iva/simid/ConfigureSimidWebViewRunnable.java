/*
 * Prepares a WebView to host the SIMID container page and starts loading it. It copies the
 * WebView's user agent into the handler's pre-environment data, enables JavaScript, DOM storage
 * and wide viewport, and turns caching off. It then installs a WebViewClient bound to the
 * handler's player JS handler and loads the container URL. Finally it exposes that same player JS
 * handler to page scripts as "AdClipSimidPlayer". It shares the handler's retry counter and load
 * start time with other code.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.graphics.Color;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.annotation.Nonnull;

/**
 * Use this to configure the webview with appropriate settings.
 */
public final class ConfigureSimidWebViewRunnable
      implements Runnable
{
   public final AdClipSimidCreativeJSHandler mHandler;
   public final WebView mWebView;

   public ConfigureSimidWebViewRunnable(@Nonnull final AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler, @Nonnull final WebView webView)
   {
      mHandler = adClipSimidCreativeJSHandler;
      mWebView = webView;
   }

   @Override
   public final void run()
   {
      AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler = mHandler;
      WebView webView = mWebView;

      WebSettings settings = webView.getSettings();
      // The user agent is read before any setting is changed, so the value stored is the WebView's
      // own default.
      adClipSimidCreativeJSHandler.mPreEnvironmentData.setUseragent(settings.getUserAgentString());
      settings.setJavaScriptEnabled(true);
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setDomStorageEnabled(true);
      settings.setUseWideViewPort(true);
      // Whatever lies behind the WebView stays visible.
      webView.setBackgroundColor(Color.TRANSPARENT);
      webView.setWebViewClient(new IVAWebViewClient(adClipSimidCreativeJSHandler.mPlayerJSHandler));
      webView.loadUrl(AdClipSimidCreativeJSHandler.AMAZON_SIMID_CONTAINER_HTML);

      // The start time is stamped only when the retry count is zero, so a retried load keeps
      // timing from the first attempt.
      if (adClipSimidCreativeJSHandler.mNumOfLoadRetries.get() == 0)
      {
         adClipSimidCreativeJSHandler.mLoadStartTimeInMs.set(SystemClock.elapsedRealtime());
      }

      webView.addJavascriptInterface(adClipSimidCreativeJSHandler.mPlayerJSHandler, "AdClipSimidPlayer");
   }
}
