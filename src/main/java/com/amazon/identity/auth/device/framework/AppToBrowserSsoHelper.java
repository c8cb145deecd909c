/*
 * Connects the app-to-browser SSO plugin to this library's accounts and tokens. initPlugin checks
 * that the plugin class can be loaded and that device registration allows it, then hands the
 * plugin a dependency object. That object runs getAccounts and getAuthCode on a background thread
 * and delegates them to getAccounts2 and getAuthCode2. Those methods report through the plugin's
 * Callback with a Bundle: a keyed value on success, or "error" and "errorMessage" strings on
 * failure. getInstance keeps one helper per process. The plugin-support result lives in a static
 * field shared by all instances.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.amazon.identity.auth.device.AuthCodeRequest;
import com.amazon.identity.auth.device.BaseRequest;
import com.amazon.identity.auth.device.DeviceRegistrationChecker;
import com.amazon.identity.auth.device.Metrics2;
import com.amazon.identity.auth.device.api.CustomerAttributeKeys;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPAndroidWebViewHelper;
import com.amazon.identity.auth.device.env.EnvironmentUtils;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.mobi.browsersso.api.AppToBrowserSSODependency;
import com.amazon.identity.mobi.browsersso.api.AppToBrowserSSOPlugin;
import com.amazon.identity.mobi.browsersso.data.AccountInfo;
import com.amazon.identity.mobi.common.env.MAPCommonEnvironmentUtils;
import com.amazon.identity.mobi.common.utils.Callback;
import com.amazon.identity.mobi.common.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class AppToBrowserSsoHelper {
    /**
     * Log tag used by every log line in this class.
     */
    private static final String PLUGIN_TAG = "AppToBrowserSSOPluginHelper";
    private final MAPAccountManager accountManager;
    private final CustomerAttributeStore attributeStore;
    private final Context mContext;
    private final OAuthTokenManager tokenManager;
    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static AppToBrowserSsoHelper instance = null;
    /**
     * Three states: null means not yet checked, TRUE or FALSE is the cached lookup result.
     */
    private static volatile Boolean pluginSupported = null;
    /**
     * Assigned only in initPlugin, after both the support check and the registration check pass.
     */
    private AppToBrowserSSODependency ssoDependency;

    /**
     * Takes its collaborators directly; getInstance goes through the private constructor, which
     * builds default ones from the context.
     */
    public AppToBrowserSsoHelper(Context context, OAuthTokenManager oAuthTokenManager,
                                 CustomerAttributeStore customerAttributeStore,
                                 MAPAccountManager mapAccountManager) {
        this.mContext = context;
        this.tokenManager = oAuthTokenManager;
        this.attributeStore = customerAttributeStore;
        this.accountManager = mapAccountManager;
    }

    /**
     * Builds the failure Bundle passed to Callback.onError: "error" carries a JSON text and
     * "errorMessage" a free-form detail.
     */
    private Bundle errorBundle(String error, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        bundle.putString("errorMessage", errorMessage);
        return bundle;
    }

    /**
     * Blocks on the future returned by getAttribute and turns the result Bundle into a string with
     * getValueOrAttributeDefault. Any exception, including an interrupted or failed future, is
     * logged and becomes null, so one failed lookup leaves that field null instead of aborting the
     * account list.
     */
    private String getCustomerAttribute(String directedId, String key) {
        try {
            return CustomerAttributeStore.getValueOrAttributeDefault((Bundle) this.attributeStore.getAttribute(directedId, key, null).get());
        } catch (Exception e) {
            AppLogger.e(PLUGIN_TAG, String.format("Cannot get customer attribute %s for %s", AppLogger.redact(directedId), key), e);
            return null;
        }
    }

    /**
     * Stores the application context, so later calls ignore their own context argument and the
     * long-lived instance does not hold a shorter-lived one.
     */
    public static synchronized AppToBrowserSsoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppToBrowserSsoHelper(context.getApplicationContext());
        }
        return instance;
    }

    private AppToBrowserSsoHelper(Context context) {
        this(context, new OAuthTokenManager(context), CustomerAttributeStore.getInstance(context), new MAPAccountManager(context));
    }

    /**
     * Builds one AccountInfo per account and always ends in onSuccess, with an empty list when
     * there are no accounts. It runs on the calling thread and blocks on two attribute lookups per
     * account; through the plugin it runs on a background thread.
     */
    public void getAccounts2(Callback callback) {
        Set<String> accounts = this.accountManager.getAccounts();
        String account = this.accountManager.getAccount();
        ArrayList arrayList = new ArrayList();
        for (String directedId : accounts) {
            AccountInfo.AccountInfoBuilder builder = AccountInfo.builder();
            builder.directedId(directedId);
            // TextUtils.equals tolerates null, so when there is no current account, no entry is
            // flagged.
            builder.isCurrentAccount(TextUtils.equals(account, directedId));
            builder.name(getCustomerAttribute(directedId, CustomerAttributeKeys.getUserNameKeyForPackage(this.mContext.getPackageName())));
            // The key is the package name, a slash and the account-pool key, e.g.
            // "com.example.app/com.amazon.dcp.sso.token.device.accountpool".
            builder.accountPool(getCustomerAttribute(directedId, String.format("%s/%s", this.mContext.getPackageName(), "com.amazon.dcp.sso.token.device.accountpool")));
            arrayList.add(builder.build());
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("key_accounts_info_list", arrayList);
        callback.onSuccess(bundle);
    }

    /**
     * Calls the callback exactly once. It fails if the refresh token lookup throws or returns
     * empty, if the service gives no JSON, or if that JSON lacks an authorization code. Otherwise
     * it puts the code under "key_auth_code".
     */
    public void getAuthCode2(String directedId, String requestParams, Callback callback) {
        // Both the refresh token lookup and the auth code request run under this one call context.
        ApiCallContext ctx = ApiCallContext.create("GetAuthCodeFromPanda");
        String refreshToken;
        try {
            refreshToken = this.tokenManager.getRefreshToken(directedId, this.mContext.getPackageName(), ctx);
        } catch (OAuthTokenManager.OAuthTokenManagerException e) {
            String message = String.format("Cannot get refresh token for %s/%s", this.mContext.getPackageName(), AppLogger.redact(directedId));
            AppLogger.e(PLUGIN_TAG, message, e);
            callback.onError(errorBundle("{\"error\":\"General_Error\",\"errorMessage\":\"An internal MAP error exception occurred\"}", message));
            return;
        }
        if (TextUtils.isEmpty(refreshToken)) {
            String message = "No refresh token found for account: " + AppLogger.redact(directedId);
            AppLogger.e(PLUGIN_TAG, message);
            callback.onError(errorBundle("{\"error\":\"Invalid_Input_Param\",\"errorMessage\":\"The API input is invalid JSON\"}", message));
            return;
        }
        BaseRequest.ServiceResponse response = AuthCodeRequest.create(this.mContext, directedId, refreshToken, requestParams).execute(ctx);
        JSONObject json = response.json;
        if (json == null) {
            callback.onError(errorBundle("{\"error\": \"Service_Error\", \"errorMessage\":\"A backend service error occurred\"}", "Null response from Panda Service"));
            return;
        }
        // optString returns an empty string for a missing key, so the check below treats absent
        // and empty codes alike.
        String authCode = json.optString("authorizationCode");
        if (TextUtils.isEmpty(authCode)) {
            AppLogger.e(PLUGIN_TAG, "Cannot get authCode");
            // The whole service response body goes into errorMessage.
            callback.onError(errorBundle("{\"error\": \"Service_Error\", \"errorMessage\":\"A backend service error occurred\"}", response.json.toString()));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("key_auth_code", authCode);
        callback.onSuccess(bundle);
    }

    // The result of the class lookup is cached after the first call.
    public static synchronized boolean isBrowserSsoSupported() {
        // The start time is taken before the cache check, so the logged durations cover the class
        // lookup.
        long currentTimeMillis = System.currentTimeMillis();
        if (pluginSupported != null) {
            return pluginSupported.booleanValue();
        }
        try {
            // Only checks that the class can be loaded; success means the plugin's classes are
            // present at runtime.
            Class.forName("com.amazon.identity.mobi.browsersso.api.AppToBrowserSSOPlugin");
            AppLogger.i(PLUGIN_TAG, "AppToBrowserSSOPluginHelper is supported");
        } catch (ClassNotFoundException unused) {
            AppLogger.w(PLUGIN_TAG, "AppToBrowserSSOPluginHelper is not supported, taking milliseconds: " + (System.currentTimeMillis() - currentTimeMillis));
            pluginSupported = Boolean.FALSE;
            return false;
        }
        AppLogger.i(PLUGIN_TAG, "Initializing AppToBrowserSSOPluginHelper taking milliseconds: " + (System.currentTimeMillis() - currentTimeMillis));
        pluginSupported = Boolean.TRUE;
        return true;
    }

    /**
     * The support check comes first so that AppToBrowserSSOPlugin is referenced only when its
     * class exists; otherwise the init call below would fail to resolve. Each call that passes
     * both checks builds a new dependency and calls init again.
     */
    public synchronized void initPlugin() {
        if (!isBrowserSsoSupported()) {
            return;
        }
        if (!DeviceRegistrationChecker.isAllowed(this.mContext)) {
            AppLogger.logSkipped(PLUGIN_TAG);
            return;
        }

        // getAccounts and getAuthCode return at once, and their callbacks fire later from the
        // background thread.
        this.ssoDependency = new AppToBrowserSSODependency() {
            @Override
            public void getAccounts(final Callback callback) {
                ThreadUtils.submitToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        AppToBrowserSsoHelper.this.getAccounts2(callback);
                    }
                });
            }

            @Override
            public void getAuthCode(final String directedId, final String requestParams, final Callback callback) {
                ThreadUtils.submitToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        AppToBrowserSsoHelper.this.getAuthCode2(directedId, requestParams, callback);
                    }
                });
            }

            @Override
            public MAPCommonEnvironmentUtils getEnvironmentUtils() {
                return EnvironmentUtils.getInstance();
            }

            @Override
            public void incrementCounterAndRecord(String counterName) {
                Metrics2.incrementCounterAndRecord(counterName);
            }

            @Override
            public boolean injectJSInterface(WebView webView, Bundle bundle) {
                return MAPAndroidWebViewHelper.enableMAPJSBridgeForWebView(webView, bundle);
            }

            @Override
            public boolean shouldFunctionReturnBoolean(String functionName) {
                // Returns false for every function name.
                return false;
            }
        };
        AppToBrowserSSOPlugin.init(this.ssoDependency);
    }
}
