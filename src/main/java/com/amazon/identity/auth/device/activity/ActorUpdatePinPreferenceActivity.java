/*
 * Runs a web view flow in which an actor changes a PIN preference, then reports the outcome to the
 * caller's RemoteCallbackWrapper and finishes. Parameters are read from mParams into fields that
 * the static helpers read back. onCreate attaches the JavaScript bridge and loads load_url on the
 * UI thread. The WebViewClient reacts to navigation: a main-frame load error, an SSL error the
 * helper passes on, or a cancel URI each report an error. A URL on the return-to host with path
 * /ap/maplanding starts an actor access token request, and its result is sent to the caller before
 * the activity closes.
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
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.RemoteCallbackWrapper;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.UrlUtils;
import com.amazon.identity.auth.device.token.ActorTokenManager;
import com.amazon.identity.auth.device.utils.ThreadUtils2;
import com.amazon.identity.auth.device.utils.SslErrorUtils;
import com.amazon.identity.auth.device.utils.AppLogger;

import java.net.URI;
import java.util.Locale;

public class ActorUpdatePinPreferenceActivity extends MAPWebviewActivityTemplate {

    /**
     * Set only in onCreate and read by requestActorAccessToken, so a token request must not run
     * before onCreate.
     */
    private ActorTokenManager tokenManager;

    private String loadUrl;
    /**
     * Used only for its host, which isMapLandingUri compares against each navigated URL.
     */
    private String returnToUrl;
    private String accountId;
    private String actorId;

    private MAPJavascriptBridge jsBridge;

    @Override
    public String getActivityName() {
        return "ActorUpdatePinPreferenceActivity";
    }

    @Override
    public String getLayoutName() {
        return "updatepinpreferencewebviewlayout";
    }

    @Override
    public String getWebViewName() {
        return "updatepinpreferencewebview";
    }

    @Override
    public RemoteCallbackWrapper getCallback() {
        // Returns null if the caller put no "callback" entry in mParams.
        return (RemoteCallbackWrapper) mParams.getParcelable("callback");
    }

    @Override
    public void initializeParams() {
        AppLogger.i("ActorUpdatePinPreferenceActivity", "Initializing params for update pin preference UI Activity");
        loadUrl = mParams.getString("load_url");
        accountId = mParams.getString("account_id");
        returnToUrl = mParams.getString("return_to_url");
        actorId = mParams.getString("actor_id");

        // Needs mWebView to exist already, and must run before onCreate adds jsBridge to the web
        // view.
        jsBridge = new MAPJavascriptBridge(mWebView, mJsBridgeContext, mJsBridgeListener);
    }

    @Override
    public String getInitialUrl() {
        return loadUrl;
    }

    @Override
    public String getAccountDirectedId() {
        return accountId;
    }

    @Override
    public String[] getActorCookies() {
        // The caller must supply this bundle, since getStringArray is called on it without a null
        // check.
        final Bundle actorCookiesForRequest = mParams.getBundle("actor_cookies_for_request");
        return actorCookiesForRequest.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all");
    }

    @Override
    public void setupWebViewClient() {
        AppLogger.i("ActorUpdatePinPreferenceActivity", "Setting up webview client for update pin preference activity.");

        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // Sub-resource failures such as images are ignored. A null request counts as a
                // main-frame failure and aborts the flow.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                final String errorMsg = "Got an error from the update pin preference webview. Aborting...";
                AppLogger.e("ActorUpdatePinPreferenceActivity", errorMsg);
                reportError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.NETWORK_ERROR, errorMsg, true));
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // When the helper returns false the error is not reported here; only a true result
                // ends the flow.
                if (!SslErrorUtils.handleSslError(view, handler, error)) {
                    return;
                }
                // Locale.ENGLISH keeps the numeric code formatted the same on every device locale.
                final String errorMsg = String.format(Locale.ENGLISH, "SSL Failure in update pin preference. SSL Error code %d.", error.getPrimaryError());
                reportError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.NETWORK_ERROR, errorMsg, false));
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Every navigation reaches onUrlNavigation first, including the landing URL that
                // is then intercepted.
                onUrlNavigation(url);

                final URI urlToNavigate = UrlUtils.parseUri(url);
                // Returning true keeps the web view from loading the landing page. For a return-to
                // host equal to the navigated host and the path /ap/maplanding, the token request
                // starts. Any other path returns false and loads normally.
                if (isMapLandingUri(ActorUpdatePinPreferenceActivity.this, urlToNavigate)) {
                    requestActorAccessToken(ActorUpdatePinPreferenceActivity.this, mCallback, getAccountId(ActorUpdatePinPreferenceActivity.this),
                            getActorId(ActorUpdatePinPreferenceActivity.this), mApiCallContext);
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                // Plain http content must not reach the JavaScript bridges
                if ("http".equals(Uri.parse(url).getScheme())) {
                    // Once removed, neither bridge is added back in this class, so later https
                    // pages in the same web view also lack them.
                    view.removeJavascriptInterface("MAPAndroidJSBridge");
                    view.removeJavascriptInterface("FidoAuthenticatorJSBridge");
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                AppLogger.dv("ActorUpdatePinPreferenceActivity");

                // Checked when a page starts loading, so a cancel URI ends the flow before its
                // content appears.
                if (UrlUtils.isCancelUri(UrlUtils.parseUri(url))) {
                    final String message = "Customer cancelled the update pin preference flow";
                    AppLogger.e("ActorUpdatePinPreferenceActivity", message);
                    reportError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.OPERATION_CANCELLED, message, true));
                }
            }
        };
        mWebView.setWebViewClient(webViewClient);
    }

    public static String getActorId(final ActorUpdatePinPreferenceActivity activity) { return activity.actorId; }

    public static String getAccountId(final ActorUpdatePinPreferenceActivity activity) {
        return activity.accountId;
    }

    public static String getLoadUrl(final ActorUpdatePinPreferenceActivity activity) {
        return activity.loadUrl;
    }

    @Override
    public void reportError(final Bundle errorBundle) {
        // The callback and finish run off the main thread, with finish always after the callback
        // has been invoked.
        ThreadUtils2.runOffMainThread(new Runnable() {
            @Override
            public void run() {
                // A null bundle is reported as a customer cancellation.
                if (errorBundle != null) {
                    mCallback.onError(errorBundle);
                } else {
                    mCallback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.OPERATION_CANCELLED,
                            "Operation cancelled by customer", true));
                }
                finish();
            }
        });
    }

    @Override
    public String getMetricsPrefix() {
        return "ActorUpdatePinPreferenceActivity_";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppLogger.i("ActorUpdatePinPreferenceActivity", String.format("Update pin preference webview called in package %s by package %s", getPackageName(), getCallingPackage()));

        super.onCreate(savedInstanceState);

        // Added under the same name that shouldInterceptRequest removes for plain http URLs.
        mWebView.addJavascriptInterface(jsBridge, "MAPAndroidJSBridge");
        // Must be assigned before any landing navigation can call requestActorAccessToken, which
        // reads activity.tokenManager.
        tokenManager = ActorTokenManager.getInstance(mContext);

        // The URL check and load are posted to the UI thread because WebView calls must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both null and empty load URLs end the flow with INVALID_RESPONSE instead of
                // loading anything.
                if (TextUtils.isEmpty(getLoadUrl(ActorUpdatePinPreferenceActivity.this))) {
                    mCallback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.INVALID_RESPONSE,
                            "Received an empty URL from Panda for the update PIN preference flow", true));
                    finish();
                    return;
                }
                mWebView.loadUrl(getLoadUrl(ActorUpdatePinPreferenceActivity.this));
            }
        });
    }

    /**
     * Matching ignores scheme, port and query. Only the host must equal the return-to host, and
     * the path must be exactly /ap/maplanding, so a trailing slash or different case fails.
     */
    public static boolean isMapLandingUri(final ActorUpdatePinPreferenceActivity activity, final URI uri) {
        final URI returnToUri = UrlUtils.parseUri(activity.returnToUrl);
        // An unparsable or missing return-to URL means no navigation is ever treated as landing.
        if (uri == null || returnToUri == null) {
            return false;
        }

        // Checking getHost for null first keeps relative or hostless URIs from matching.
        return uri.getHost() != null && uri.getHost().equals(returnToUri.getHost()) && "/ap/maplanding".equals(uri.getPath());
    }

    public static void requestActorAccessToken(final ActorUpdatePinPreferenceActivity activity, final RemoteCallbackWrapper wrapper,
                                        final String accountId, final String actorId, final ApiCallContext apiCallContext) {
        // onError forwards the failure on whatever thread the token manager calls back on, while
        // onSuccess moves its work off the main thread.
        final Callback callback = new Callback() {
            @Override
            public void onError(final Bundle callbackBundle) {
                final String errorMsg = "Cannot get actor access token before completing update pin preference flow";
                AppLogger.e("ActorUpdatePinPreferenceActivity", errorMsg);
                // The token manager's own error bundle is dropped and replaced by
                // GET_ACTOR_ACCESS_TOKEN_FAILED.
                wrapper.onError(
                        MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.ActorError.GET_ACTOR_ACCESS_TOKEN_FAILED, errorMsg, true));
                activity.finish();
            }

            @Override
            public void onSuccess(final Bundle callbackBundle) {
                ThreadUtils2.runOffMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final Bundle response = new Bundle();
                        // The caller receives result_code 1 with the token under
                        // "actor_access_token".
                        response.putInt("result_code", 1);
                        // Reads the token from the "value_key" entry of the token manager's
                        // bundle.
                        response.putString("actor_access_token", callbackBundle.getString("value_key"));
                        wrapper.onSuccess(response);
                        activity.finish();
                    }
                });
            }
        };

        // Asks the token manager for the actor access token of this account and actor, with the
        // first, fifth and sixth arguments passed as null.
        activity.tokenManager.getActorToken(null, accountId, actorId, "com.amazon.dcp.sso.token.oauth.amazon.actor.access_token", null, null, callback, apiCallContext);
    }
}
