/*
 * Runs one script in a WebView and hands its result to a caller-supplied callback, wrapped as a
 * Runnable so the evaluation can be posted to the thread that uses the WebView.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import javax.annotation.Nonnull;

/**
 * Evaluates a script in the WebView and passes the result to the callback.
 */
public final class EvaluateJavascriptWithCallbackRunnable
      implements Runnable
{
   /**
    * Raw ValueCallback; WebView delivers the script's result to it as a string.
    */
   public final ValueCallback mCallback;
   public final String mScript;
   public final WebView mWebView;

   public EvaluateJavascriptWithCallbackRunnable(@Nonnull final WebView webView, @Nonnull final String script, @Nonnull final ValueCallback callback)
   {
      mWebView = webView;
      mScript = script;
      mCallback = callback;
   }

   @Override
   public final void run()
   {
      mWebView.evaluateJavascript(mScript, mCallback);
   }
}
