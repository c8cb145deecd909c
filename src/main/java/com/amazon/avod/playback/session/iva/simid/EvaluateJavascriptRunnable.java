/*
 * Runs one script in a WebView with no result callback, wrapped as a Runnable so the evaluation
 * can be posted to the thread that uses the WebView.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.webkit.WebView;

import javax.annotation.Nonnull;

/**
 * Evaluates a script in the WebView, ignoring its result.
 */
public final class EvaluateJavascriptRunnable
      implements Runnable
{
   public final String mScript;
   public final WebView mWebView;

   public EvaluateJavascriptRunnable(@Nonnull final WebView webView, @Nonnull final String script)
   {
      mWebView = webView;
      mScript = script;
   }

   @Override
   public final void run()
   {
      // A null callback means the script's result is discarded.
      mWebView.evaluateJavascript(mScript, null);
   }
}
