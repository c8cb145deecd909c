/*
 * Sets up a WebView JavaScript bridge for WebAuthn calls by passing the shared base class a
 * metrics emitter that forwards counters to Metrics2, a static function evaluator and a fresh
 * synchronized map.
 */
package com.amazon.identity.auth.device;

import android.webkit.WebView;

import com.amazon.identity.mobi.common.javascript.JavaScriptBridgeCommon;
import com.amazon.identity.mobi.common.utils.MetricsEmitter;

import java.util.Collections;
import java.util.HashMap;

/**
 * JavaScript bridge for WebAuthn calls. The authenticator availability checks are evaluated as boolean functions.
 */
public abstract class WebAuthnJavaScriptBridge extends JavaScriptBridgeCommon{
    private static final MetricsEmitter metricsEmitter = new MetricsEmitter() {
        @Override
        public void incrementCounterAndRecord(final String name) {
            Metrics2.incrementCounterAndRecord(name);
        }
    };


    public WebAuthnJavaScriptBridge(WebView webView, String jsWindowVariable) {
        // Static fields are initialized before any constructor runs, so the evaluator declared
        // below is already set here.
        super(webView, jsWindowVariable, metricsEmitter, webAuthnFunctionEvaluator,  Collections.synchronizedMap(new HashMap<>()));
    }

    private static final FunctionEvaluator webAuthnFunctionEvaluator = new FunctionEvaluator() {
        @Override
        public boolean shouldFunctionReturnBoolean(String fnName) {
           // Only these two exact, case-sensitive names count as boolean; any other name,
           // including null, yields false.
           return "isUserVerifyingPlatformAuthenticatorAvailable".equals(fnName) || "isAuthenticatorCredentialAvailable".equals(fnName);
        }
    };
}
