/*
 * Authenticates calls that a WebView page makes into native code and reports their results by
 * loading javascript: URLs into that same WebView. invokeWithEncoding drives each call on the main
 * thread in this order: it checks the page URL with isAmazonDomain, decodes and parses the
 * Base64URL JSON, validates callingId, and then calls containsIFrameProtectionToken. That method
 * either starts a handshake through injectToken, which writes a one-time token into a hidden div,
 * or checks and consumes the token the page sent back. Only a verified call reaches
 * AsyncJavaScriptCall.run, whose Promise sends its output to mapJSCallback; failures reach the
 * same function through invokeCallbackWithError. The token map shared with the caller is the only
 * state between calls, and injectToken refuses new pairs once 15 are pending.
 */
package com.amazon.identity.mobi.common.javascript;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.amazon.identity.mobi.common.utils.MetricsEmitter;
import com.amazon.identity.mobi.common.utils.StringUtils;
import com.amazon.identity.mobi.common.utils.ThreadUtils;
import com.amazon.identity.mobi.common.utils.UrlCommonUtils;

import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates common JavaScript bridge logic.
 */
public class JavaScriptBridgeCommonV2 {

    /**
     * CALLBACK_ID and TOKEN_KEY name fields read from the decoded page JSON; ERROR_MESSAGE and
     * MESSAGE name fields written into error replies by loadCallbackFunctionWithErrorMessage.
     */
    public static final String ERROR = "error";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String MESSAGE = "message";
    public static final String CALLBACK_ID = "callingId";
    public static final String TOKEN_KEY = "token";
    /**
     * Page-side JavaScript functions the bridge calls: results and errors go to mapJSCallback,
     * token notices to injectTokenCallback, and loadCallbackFunction calls them only if the page
     * defines them as functions.
     */
    public static final String DEFAULT_CALLBACK_NAME = "mapJSCallback";
    public static final String INJECT_TOKEN_CALLBACK_NAME = "injectTokenCallback";
    public static final String ORIGINAL_FUNCTION_KEY = "originalFunction";

    /**
     * Prebuilt error replies; loadCallbackFunctionWithErrorMessage parses one and overwrites its
     * errorMessage object, so each must stay valid JSON or the reply falls back to
     * NEW_GENERAL_ERROR.
     */
    public static final String NEW_NOT_SUPPORTED_ERROR =
            "{\"error\":\"Not_Supported\",\"errorMessage\":{\"message\":\"This call is unsupported in MAP\"}}";
    public static final String NEW_INPUT_ERROR =
            "{\"error\":\"Input_Error\",\"errorMessage\":{\"message\":\"The API input is invalid JSON\"}}";
    public static final String NEW_SERVICE_ERROR =
            "{\"error\":\"Service_Error\",\"errorMessage\":{\"message\":\"A backend service error occurred\"}}";
    public static final String NEW_GENERAL_ERROR =
            "{\"error\":\"General_Error\",\"errorMessage\":{\"message\":\"An internal MAP error exception occurred\"}}";

    /**
     * WebView associated with this bridge
     */
    public final WebView mWebView;

    private final MetricsEmitter mMetricsEmitter;
    /**
     * Decides per function name whether failures are reported as a bare false instead of an error
     * object; see invokeCallbackWithError.
     */
    private final JavaScriptBridgeCommon.FunctionEvaluator mFunctionEvaluator;

    /**
     * Maps callingId to a one-time token. injectToken adds entries, containsIFrameProtectionToken
     * removes an entry on its first check, and a main-looper timer removes the key after 10
     * seconds.
     */
    private final Map<String, String> mTokenMap;

    /**
     * Creates a bridge operating on the given WebView.
     *
     * @param theWebView the WebView on which the bridge will operate
     * @param theTag     the log tag
     */
    public JavaScriptBridgeCommonV2(final WebView theWebView, final String theTag, final MetricsEmitter theMetricsEmitter,
                                    final JavaScriptBridgeCommon.FunctionEvaluator theFunctionEvaluator,
                                    final Map<String, String> theTokenMap) {
        mWebView = theWebView;
        mTag = theTag;
        mMetricsEmitter = theMetricsEmitter;
        mFunctionEvaluator = theFunctionEvaluator;
        // Keeps the caller's map itself, so tokens stored here are visible to any other holder of
        // that map.
        mTokenMap = theTokenMap;
    }

    /**
     * Reports a failed call to mapJSCallback, passing the callback argument on as the request-JSON
     * argument, not as a function name. Functions flagged by shouldFunctionReturnBoolean get the
     * string false; others get resultJson with its message replaced by errorMessage.
     */
    private void invokeCallbackWithError(final String functionName,
                                         final String callback,
                                         final String resultJson,
                                         final String errorMessage) {
        if(mFunctionEvaluator.shouldFunctionReturnBoolean(functionName)) {
            loadCallbackFunction(DEFAULT_CALLBACK_NAME, callback, String.valueOf(false));
        } else {
            loadCallbackFunctionWithErrorMessage(DEFAULT_CALLBACK_NAME, callback, resultJson, errorMessage);
        }
    }

    /**
     * Returns true only when jsonParam carries a token equal to the one stored for its callingId.
     * With no token it starts the handshake through injectToken and returns false; every other
     * failure sends an error reply and returns false, so callers only need to stop on false.
     * Example: {"callingId":"cb1"} triggers injection; adding the returned token succeeds once,
     * and repeating that token fails because its entry is gone.
     */
    public boolean containsIFrameProtectionToken(final String jsonParam,
                                                 final String functionName) {
        try {

            final JSONObject params = new JSONObject(jsonParam);

            final String token = params.optString(TOKEN_KEY, null);
            final String callbackId = params.getString(CALLBACK_ID);

            if(token == null) {
                Log.i(mTag, "Injecting token for " + functionName + " call.");
                injectToken(callbackId, functionName, jsonParam);
                return false;
            } else {
                // remove, not get: the token is consumed by this check whether or not it matches,
                // so each token authenticates at most one call and a wrong token also discards it.
                final String expectedToken = mTokenMap.remove(callbackId);

                if(expectedToken == null || !expectedToken.equals(token)) {
                    Log.i(mTag, functionName + " call failed due to authentication error.");
                    // No token is known for this callbackId, or it does not match the supplied one.
                    mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + "InvalidAuthToken");
                    invokeCallbackWithError(
                            functionName,
                            jsonParam,
                            NEW_GENERAL_ERROR,
                            "Unauthorized to call"
                    );

                    return false;
                }

                Log.i(mTag, functionName + " call was successfully authenticated.");
                mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + "SuccessfulAuth");
                return true;
            }
        } catch (JSONException e) {

            // Reached when jsonParam is not a JSON object or lacks callingId, so a fixed text is
            // echoed instead of the input.
            Log.i(mTag, functionName + " call failed due to invalid input");

            // The provided arguments were invalid so inform the calling page.
            invokeCallbackWithError(
                    functionName,
                    "Invalid JSON input",
                    NEW_INPUT_ERROR,
                    "Unauthorized to call"
            );

            return false;
        } catch (Exception e) {

            Log.i(mTag, functionName + " call failed due exception being thrown while authenticating the call");

            // Something blew up so inform the calling page.
            invokeCallbackWithError(
                    functionName,
                    jsonParam,
                    NEW_GENERAL_ERROR,
                    "Unauthorized to call"
            );

            return false;
        }
    }

    /**
     * Stores a fresh random UUID for callbackId, writes it into a hidden div whose id is
     * callbackId, and then tells the page through injectTokenCallback which function the token is
     * for. callbackId is spliced into the script without escaping, so the \w+\d+ check in
     * invokeWithEncoding is what limits it to letters, digits and underscores on that path.
     */
    public void injectToken(final String callbackId,
                            final String functionName,
                            final String jsonParam) {

        try {

            // A pending token for a callingId is never replaced; the page must use the existing
            // one or wait for it to expire.
            if(mTokenMap.containsKey(callbackId)) {
                Log.i(mTag, functionName + " inject token failed because the token map already contains an entry for the callbackId.");

                mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + "TokenAlreadyInjected");
                invokeCallbackWithError(
                        functionName,
                        jsonParam,
                        NEW_GENERAL_ERROR,
                        "Unauthorized to call"
                );

                return;
            }
            else if(mTokenMap.size() >= 15) {
                // A 16th pending token is refused until earlier entries are consumed or expire.
                Log.i(mTag, functionName + " inject token failed due to too many token keys in the token map.");

                mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + "TooManyTokens");
                invokeCallbackWithError(
                        functionName,
                        jsonParam,
                        NEW_GENERAL_ERROR,
                        "Unauthorized to call"
                );

                return;
            }

            final String token = UUID.randomUUID().toString();

            // The map entry is stored only after this script is built and loaded, so if that step
            // throws, nothing is recorded and the catch reports an error.
            mWebView.loadUrl(
                    "javascript: " +
                            "var newDiv = document.createElement(\"div\");" +
                            "newDiv.innerText = \"" + token + "\";" +
                            "newDiv.setAttribute(\"id\",\"" + callbackId + "\");" +
                            "newDiv.style.display=\"none\";" +
                            "document.body.appendChild(newDiv);"
            );

            mTokenMap.put(callbackId, token);

            // Expire the token after a short delay
            final Handler handler = new Handler(Looper.getMainLooper());
            // Removes whatever entry the key holds 10000 ms later; it runs on the main looper, the
            // same thread as the invokeWithEncoding checks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTokenMap.remove(callbackId);
                }
            }, 10000);

            // Second argument to injectTokenCallback, e.g.
            // {"callingId":"cb1","originalFunction":"getToken"}; the first is the page's original
            // request JSON, and loadCallbackFunction Base64URL-encodes both.
            final JSONObject params = new JSONObject();
            params.put(CALLBACK_ID, callbackId);
            params.put(ORIGINAL_FUNCTION_KEY, functionName);

            loadCallbackFunction(INJECT_TOKEN_CALLBACK_NAME, jsonParam, params.toString());

        } catch (Exception e) {
            // Any failure here, including a JSONException from put, is reported to mapJSCallback
            // as a general error.
            Log.i(mTag, functionName + " inject token call failed because an exception was thrown.");

            mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + "InjectTokenException");
            invokeCallbackWithError(
                    functionName,
                    jsonParam,
                    NEW_GENERAL_ERROR,
                    "Unauthorized to call"
            );
        }
    }

    /**
     * Call this from the JavaScript bridge APIs to decode and run a bridge call on the main
     * thread.  Results are delivered to DEFAULT_CALLBACK_NAME.
     *
     * @param functionName        the name of the called function
     * @param encodedJsonParamStr a Base64URL encoded JSON string holding the call's JSON parameters
     * @param call                the implementation of the call
     */
    public void invokeWithEncoding(final String functionName,
                                   final String encodedJsonParamStr,
                                   final AsyncJavaScriptCall call) {

        // All checks below, including token map reads and writes, run on the main thread through
        // ThreadUtils.runOnMainThread, so they are ordered with the expiry timers posted to the
        // main looper.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {

                    // Checked first and returns without any callback, so a page on a rejected
                    // domain gets no reply at all, not even an error.
                    if(!isAmazonDomain(functionName)) {
                        return;
                    }

                    if(encodedJsonParamStr == null) {

                        Log.i(mTag, "Call to " + functionName + " failed because JSON input was null");

                        mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + "NullInput");
                        // With no input there is no request to echo, so null is passed as the
                        // request-JSON argument.
                        invokeCallbackWithError(
                                functionName,
                                null,
                                NEW_INPUT_ERROR,
                                "JSON input was null"
                        );

                        return;
                    }

                    final String decodedJSONStr = StringUtils.decodeBase64URLToString(encodedJsonParamStr);
                    final JSONObject json = new JSONObject(decodedJSONStr);

                    final String callbackId = json.getString(CALLBACK_ID);

                    // matches needs the whole id to be word characters ending in at least one
                    // digit: cb12 and 12 pass, cb and cb-1 fail. This check must run before
                    // containsIFrameProtectionToken, which may place the id into injected script
                    // and a div id.
                    if(!callbackId.matches("\\w+\\d+")) {
                        invokeCallbackWithError(
                            functionName,
                            "\"Invalid JSON Input\"",
                            NEW_INPUT_ERROR,
                            "Invalid callbackId"
                        );

                        return;
                    }

                    // The HTML page needs to use the token embedded in the div to call us back,
                    // so inject a token into it and query this call again later.
                    if(!containsIFrameProtectionToken(decodedJSONStr, functionName)) {
                        return;
                    }

                    // Lets the call finish later; both methods echo the decoded request JSON to
                    // mapJSCallback. setResultWithError expects errorCode to be a JSON template
                    // such as NEW_SERVICE_ERROR, otherwise NEW_GENERAL_ERROR is sent.
                    final Promise callbackPromise = new Promise() {
                        @Override
                        public void setResult(final String obj) {
                            loadCallbackFunction(DEFAULT_CALLBACK_NAME, decodedJSONStr, obj);
                        }

                        @Override
                        public void setResultWithError(final String errorCode,
                                                       final String errorMessage) {
                            loadCallbackFunctionWithErrorMessage(DEFAULT_CALLBACK_NAME, decodedJSONStr, errorCode, errorMessage);
                        }
                    };

                    // Reached only after the domain, callingId and token checks all pass; the call
                    // receives the parsed JSON, which still includes callingId and token.
                    call.run(json, callbackPromise);

                } catch (final JSONException e) {
                    // Covers decoded text that is not a JSON object and a missing callingId; a
                    // fixed quoted text is echoed because the input cannot be parsed.
                    invokeCallbackWithError(
                            functionName,
                            "\"Invalid JSON Input\"",
                            NEW_INPUT_ERROR,
                            "JSONException while parsing input"
                    );

                } catch (final Exception e) {
                    // Decodes the input again for the echo, passing a fallback message to the
                    // two-argument decode for input that is not valid Base64URL.
                    invokeCallbackWithError(
                            functionName,
                            StringUtils.decodeBase64URLToString(encodedJsonParamStr, "Original param is not proper encoded with Base64URL"),
                            NEW_GENERAL_ERROR,
                            "Exception thrown while executing function"
                    );
                }
            }
        };

        ThreadUtils.runOnMainThread(runnable);
    }

    /**
     * Log tag for every log line in this class, assigned once in the constructor.
     */
    public final String mTag;

    /**
     * Returns false when UrlCommonUtils.createUrl gives null for the WebView's current URL.
     * Otherwise it records a metric named functionName:host:path, even for rejected pages, and
     * returns UrlCommonUtils.isAmazonOwnedDomain of the full URL.
     */
    public boolean isAmazonDomain(final String functionName) {
        boolean returnVal = false;
        final URL url = UrlCommonUtils.createUrl(mWebView.getUrl());

        if (url != null) {
            String host = url.getHost();
            String path = url.getPath();

            mMetricsEmitter.incrementCounterAndRecord(functionName + ":" + host + ":" + path);

            returnVal = UrlCommonUtils.isAmazonOwnedDomain(url.toString());
        }

        return returnVal;
    }

    public void loadCallbackFunction(final String callback,
                                     final String jsonParamStr,
                                     final String obj) {

        Log.i(mTag, "loadCallbackFunction");

        // Calls the named function with two single-quoted Base64URL strings, and only when the
        // page defines it as a function. Base64URL text holds no quote characters, so the JSON
        // cannot end the literals early; the page must decode both arguments.
        final String javascript = String.format("javascript:if (typeof %1$s !== 'undefined' && typeof %1$s === 'function'){%1$s('%2$s','%3$s');}",
                callback,
                StringUtils.encodeToBase64URL(jsonParamStr),
                StringUtils.encodeToBase64URL(obj));

        // Run the JavaScript on the main thread
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(javascript);
            }
        };

        // WebView methods must be called on the UI thread, so loadUrl is run there whatever thread
        // calls this method.
        ThreadUtils.runOnMainThread(runnable);
    }

    /**
     * Builds the error reply by parsing errorCode as JSON and replacing its errorMessage with
     * {"message": errorMessage}. Example: NEW_INPUT_ERROR with "Invalid callbackId" gives
     * {"error":"Input_Error","errorMessage":{"message":"Invalid callbackId"}}. If errorCode is not
     * a JSON object, NEW_GENERAL_ERROR is sent unchanged.
     */
    public void loadCallbackFunctionWithErrorMessage(final String callback,
                                                     final String jsonParamStr,
                                                     final String errorCode,
                                                     final String errorMessage) {
        try {
            final JSONObject errorObj = new JSONObject(errorCode);
            final JSONObject errorMsgObj = new JSONObject();

            try {
                errorMsgObj.put(MESSAGE, errorMessage);
            } catch (JSONException je) {
                Log.e(mTag, "Error assembling errorMessage blob, this shouldn't happen");
            }

            // put overwrites the template's default errorMessage object.
            errorObj.put(ERROR_MESSAGE, errorMsgObj);

            loadCallbackFunction(callback, jsonParamStr, errorObj.toString());
        } catch (Exception ex) {
            loadCallbackFunction(callback, jsonParamStr, NEW_GENERAL_ERROR);
        }
    }
}
