/*
 * Runs a WebView page where a user updates a PIN for an actor and then gets an actor access token
 * for the caller. initParams copies the launch extras into fields. onCreate then exposes the
 * JavaScript bridge, gets the token manager and loads the start URL, or reports INVALID_RESPONSE
 * if that URL is empty. The WebViewClient turns cancel addresses, main-frame load errors and
 * handled SSL errors into error results through finishWithResult. Reaching the landing address on
 * the return-to host, or any page whose path is "/a/c/404", triggers requestActorToken.
 * ActorUpdatePinCallback then delivers the token or a failure and finishes the activity.
 */
package com.amazon.identity.auth.device.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.identity.auth.device.MAPJavascriptBridge;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.RemoteCallbackWrapper;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.UriUtils;
import com.amazon.identity.auth.device.token.ActorTokenManager;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.SslErrorHelper;
import com.amazon.identity.auth.device.utils.ThreadUtils2;

import java.net.URI;
import java.util.Locale;

public class ActorUpdatePinActivity extends MAPWebviewActivityTemplate {

    /**
     * Start page; a null or empty value stops the flow in onCreate before anything is loaded.
     */
    private String loadUrl;
    private String accountId;
    private MAPJavascriptBridge jsBridge;
    /**
     * Only its host is used, as the reference for isLandingUri.
     */
    private String returnToUrl;
    private String actorId;
    /**
     * Set in onCreate; requestActorToken reads it through the activity passed in.
     */
    private ActorTokenManager tokenManager;

    @Override
    public RemoteCallbackWrapper getCallbackWrapper() {
        // Expects a RemoteCallbackWrapper parcelled under "callback" in the launch extras.
        return (RemoteCallbackWrapper)mExtras.getParcelable("callback");
    }

    @Override
    public void initParams() {
        AppLogger.i(getLogTag(), "Initializing params for update pin UI Activity");

        // Load URL
        loadUrl = mExtras.getString("load_url");

        // AccountID
        accountId = mExtras.getString("account_id");

        // Return to url
        returnToUrl = mExtras.getString("return_to_url");

        // Fetch actor id to generate the actor access token.
        actorId = mExtras.getString("actor_id");

        // JS bridge created using the activity
        jsBridge = new MAPJavascriptBridge(
                mWebView,
                mRequestContext,
                mCallbackHandler);
    }

    @Override
    public String getLogTag() {
        return "ActorUpdatePinActivity";
    }

    @Override
    public String getLayoutName() {
        return "updatepinwebviewlayout";
    }

    @Override
    public String getWebViewName() {
        return "updatepinwebview";
    }

    @Override
    public String getLoadUrl() {
        return loadUrl;
    }

    @Override
    public String getStatePrefix() {
        return "ActorUpdatePinActivity_";
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public String[] getActorCookies() {
        Bundle actorCookieBundle = mExtras.getBundle("actor_cookies_for_request");
        // Reads the cookie string array stored under the all-keys entry of the nested
        // "actor_cookies_for_request" bundle.
        return actorCookieBundle.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all");
    }

    @Override
    public void setUpWebViewClient() {
        AppLogger.i(getLogTag(), "Setting up webview client for update pin activity.");

        // Set the webviewclient that will intercept the page loads in the webview
        final WebViewClient wvClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppLogger.dv(getLogTag());
                // Checked on each page start, so following a redirect to a cancel address is
                // enough to end the flow.
                URI targetUri = UriUtils.toUri(url);
                // See if the customer exited the JS flow
                if (UriUtils.isCancelUri(targetUri)) {
                    final String reason = "Customer cancelled the update pin flow";
                    AppLogger.e(getLogTag(), reason);
                    // If so, finish with CANCELLED
                    finishWithResult(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.OPERATION_CANCELLED, reason, true));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only errors of the main frame abort the flow; sub-resource errors are ignored
                if (request == null || request.isForMainFrame()) {
                    // A null request counts as a main-frame failure and also aborts with
                    // NETWORK_ERROR.
                    final String reason = "Got an error from the update pin webview. Aborting...";
                    AppLogger.e(getLogTag(), reason);
                    finishWithResult(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.NETWORK_ERROR, reason, true));
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A false return from the helper ends handling here; otherwise the PIN flow fails
                // with NETWORK_ERROR.
                if (!SslErrorHelper.handleSslError(view, handler, error)) {
                    return;
                }
                final String reason = String.format(Locale.ENGLISH, "SSL Failure in update pin. SSL Error code %d.", error.getPrimaryError());
                // The error code is formatted under Locale.ENGLISH, and this bundle passes false
                // where the other error paths pass true.
                finishWithResult(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.NETWORK_ERROR, reason, false));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Matches only the exact scheme "http"; https loads keep the JavaScript
                // interfaces.
                if ("http".equals(Uri.parse(url).getScheme())) {
                    // Remove the javascript interfaces before loading an http URL
                    view.removeJavascriptInterface("MAPAndroidJSBridge");
                    view.removeJavascriptInterface("FidoAuthenticatorJSBridge");
                }
                // The base implementation returns null, so the WebView loads the resource
                // normally.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Runs for each overridden navigation before the completion check.
                handleUrlLoading(url);
                final URI targetUri = UriUtils.toUri(url);
                if (isLandingUri(ActorUpdatePinActivity.this, targetUri)
                        || (targetUri != null && "/a/c/404".equals(targetUri.getPath()))) { // if landed on MAPLanding or error 404 page
                    requestActorToken(ActorUpdatePinActivity.this, mCallback, getAccountId(),
                            actorId, mApiCallContext);
                    return true;
                } else {
                    return false;
                }
            }
        };

        mWebView.setWebViewClient(wvClient);
    }

    @Override
    public void finishWithResult(final Bundle result) {
        // Reports only onError, moving both the callback and finish onto a background thread. A
        // null result is reported as OPERATION_CANCELLED.
        ThreadUtils2.runOffMainThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    mCallback.onError(result);
                } else {
                    mCallback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.OPERATION_CANCELLED,
                            "Operation cancelled by customer", true));
                }
                finish();
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppLogger.i(getLogTag(), String.format("Update pin webview called in package %s by package %s", getPackageName(), getCallingPackage()));
        super.onCreate(savedInstanceState);

        // Expose the JS bridge to the webview
        mWebView.addJavascriptInterface(jsBridge, "MAPAndroidJSBridge");

        tokenManager = ActorTokenManager.getInstance(mContext);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isEmpty covers null as well as the empty string. The error path finishes the
                // activity so no blank WebView is shown.
                if (TextUtils.isEmpty(getLoadUrl())) {
                    final String reason = "Received an empty URL from Panda for the update pin flow";
                    mCallback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.INVALID_RESPONSE, reason, true));
                    finish();
                } else {
                    mWebView.loadUrl(getLoadUrl());
                }
            }
        });
    }

    /**
     * Requires the same host as the return-to URL (String.equals, so case-sensitive) and the exact
     * path "/ap/maplanding". A trailing slash, a subpath or a null host gives false.
     */
    public static boolean isLandingUri(ActorUpdatePinActivity updatePin, URI currentUri) {
        final URI backUri = UriUtils.toUri(updatePin.returnToUrl);

        return currentUri != null
                && backUri != null
                && currentUri.getHost() != null
                && currentUri.getHost().equals(backUri.getHost())
                && "/ap/maplanding".equals(currentUri.getPath());
    }

    public static void requestActorToken(ActorUpdatePinActivity updatePin,
                                         RemoteCallbackWrapper callback,
                                         String accountId,
                                         String actorId,
                                         ApiCallContext apiCallContext) {
        final ActorUpdatePinCallback innerCb = new ActorUpdatePinCallback(updatePin, callback);
        // Asks for the actor access token with the null arguments shown. innerCb forwards the
        // outcome to callback and closes updatePin.
        updatePin.tokenManager.getActorToken(null,
                accountId,
                actorId,
                "com.amazon.dcp.sso.token.oauth.amazon.actor.access_token", // tokenKey
                null,
                null,
                innerCb, apiCallContext);
    }
}
