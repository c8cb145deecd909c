/*
 * Bridges MAP account, token, metrics, web view and credential-store services into the optional
 * authenticator plugin library. A shared instance, created through getInstance with the
 * application context, checks that the plugin classes exist and that the device is registered with
 * at least one stored credential before calling AmazonAuthenticatorPlugin.init with a dependency
 * object. That object fetches an OAuth access token for a directed id, then runs a
 * push-notification request and reports the JSON outcome through the plugin's callback.
 * Push-notification approval is forwarded to the plugin only after it has been initialized.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.amazon.identity.auth.device.BaseRequest;
import com.amazon.identity.auth.device.Metrics2;
import com.amazon.identity.auth.device.DeviceRegistrationChecker;
import com.amazon.identity.auth.device.PushNotificationRequest;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.identity.auth.device.api.WebViewHelper;
import com.amazon.identity.auth.device.storage.CredentialStore;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.mobi.authenticator.api.AmazonAuthenticatorDependency;
import com.amazon.identity.mobi.authenticator.api.AmazonAuthenticatorPlugin;
import com.amazon.identity.mobi.authenticator.api.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonAuthenticatorPluginHelper {
    private MAPAccountManager accountManager;

    private final Context            mContext;
    private CredentialStore          credentialStore;
    private TokenManagement tokenManagement;
    private PushNotificationRequest pandaService;

    private static volatile Boolean pluginSupported;
    private static AmazonAuthenticatorPluginHelper sharedInstance;
    
    private static final String LOG_TAG = "AmazonAuthenticatorPluginHelper";
    private AmazonAuthenticatorDependency pluginDependency;

    /**
     * Wraps the message under the "Error" key; a null message yields an empty object, because
     * JSONObject.put with a null value removes the key.
     */
    private JSONObject createErrorObject(String errorMessage) {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("Error", errorMessage);
        } catch (JSONException e) {
            AppLogger.i(LOG_TAG, "JSONException occurred while constructing error JSONObject");
            return null;
        }

        return errorObj;
    }

    /**
     * The constructor sets this field to null and nothing here assigns it, so each call constructs
     * a new MAPAccountManager for mContext.
     */
    private MAPAccountManager getAccountManager() {
        return accountManager != null ? accountManager : new MAPAccountManager(mContext);
    }

    private TokenManagement getTokenManagement() {
        return tokenManagement != null ? tokenManagement : new TokenManagement(mContext);
    }

    /**
     * Fixed at construction to the fido credential namespace and never reassigned.
     */
    private CredentialStore getCredentialStore() {
        return this.credentialStore;
    }

    /**
     * Unless a preset instance exists, a new request is built per call, capturing this directed id
     * and access token.
     */
    private PushNotificationRequest getPandaService(String directedId, String accessToken) {
        return pandaService != null ? pandaService : new PushNotificationRequest(mContext, directedId, accessToken);
    }

    // The plugin library is optional; its presence is detected once at runtime and cached.
    public static synchronized boolean isPluginSupported() {
        // Once set, the cached answer is returned, so Class.forName runs at most once per class
        // load.
        if (pluginSupported != null) {
            return pluginSupported;
        }

        try {
            // Loading by name avoids a direct link to the plugin, so its absence becomes a
            // catchable ClassNotFoundException.
            Class.forName("com.amazon.identity.mobi.authenticator.api.AmazonAuthenticatorPlugin");
            AppLogger.i(LOG_TAG, "AmazonAuthenticatorPlugin is supported");
        } catch (ClassNotFoundException exception) {
            AppLogger.w(LOG_TAG, "AmazonAuthenticatorPlugin is not supported");
            pluginSupported = false;
            return false;
        }

        pluginSupported = true;
        return true;
    }

    /**
     * An unregistered device returns false without reading the store; otherwise at least one entry
     * in the fido namespace is required.
     */
    public synchronized boolean hasCredentials() {
        if (!DeviceRegistrationChecker.isRegistered(this.mContext)) {
            return false;
        }

        return getCredentialStore().getAll().size() > 0;
    }

    /**
     * Lazily creates one instance bound to the application context; contexts passed by later
     * callers are ignored.
     */
    public static synchronized AmazonAuthenticatorPluginHelper getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new AmazonAuthenticatorPluginHelper(context.getApplicationContext());
        }
        return sharedInstance;
    }
    
    /**
     * Calling this directly bypasses the shared instance; the null service fields make their
     * getters build fresh objects on demand.
     */
    public AmazonAuthenticatorPluginHelper(final Context context) {
        this.accountManager = null;
        this.tokenManagement = null;
        this.pandaService = null;
        this.mContext = context;
        this.credentialStore = CredentialStore.forNamespace(context, "fido_authenticator_credential_namespace");
    }

    /**
     * The support check must come before any reference to AmazonAuthenticatorPlugin, and
     * credentials must exist before init; once the plugin reports an instance, repeated calls
     * return early.
     */
    public synchronized void initPlugin() {
        if (!isPluginSupported()) {
            return;
        }

        if (!hasCredentials()) {
            AppLogger.logUnavailable(LOG_TAG);
            return;
        }

        if (AmazonAuthenticatorPlugin.getInstance() != null) {
            AppLogger.i(LOG_TAG, "Amazon Authenticator Plugin has already been initialized.");
            return;
        }

        // These callbacks run when the plugin invokes them and reach back into this helper's
        // getters and credential store.
        pluginDependency = new AmazonAuthenticatorDependency() {
            @Override
            public void incrementCounterAndRecord(String counter) {
                // Null or empty counter names are dropped rather than recorded.
                if (!TextUtils.isEmpty(counter)) {
                    Metrics2.incrementCounterAndRecord(counter);
                }
            }

            @Override
            public void recordTimerMetric(String timerMetricName, long timerMetricValue) {
                // Every timer is recorded under the fixed "AmazonAuthenticatorPlugin" group with
                // the plugin's own metric name.
                Metrics2.recordTimer("AmazonAuthenticatorPlugin", timerMetricName, timerMetricValue);
            }

            @Override
            public boolean enableAmazonAuthenticatorJSInterface(WebView webView, Bundle arguments) {
                return WebViewHelper.enableAmazonAuthenticatorForWebView(webView, arguments);
            }

            @Override
            public String getCurrentAccount() {
                return getAccountManager().getAccount();
            }

            @Override
            public void getPushNotificationsForApplication(final String directedId, final Callback pushNotificationsCallback) {
                // Fails fast with a metric and an error object before any token request is made.
                if (directedId == null) {
                    AppLogger.i(LOG_TAG,
                                 "Retrieved null directedId for GetPushNotificationsForApplication call");
                    Metrics2.incrementCounterAndRecord("AmazonAuthenticatorPlugin:NullDirectedId");
                    pushNotificationsCallback.onError(createErrorObject("Null directedId"));
                    return;
                }

                // The access token for the account is requested with no options; the
                // push-notification call happens only inside the success callback.
                getTokenManagement().getToken(directedId, "com.amazon.dcp.sso.token.oauth.amazon.access_token", null,
                        new com.amazon.identity.auth.device.api.Callback() {
                            @Override
                            public void onError(Bundle bundle) {
                                String errMessage = bundle.getString("com.amazon.dcp.sso.ErrorMessage");
                                AppLogger.i(LOG_TAG,
                                        "onError callback invoked for GetPushNotificationsForApplication call. Error = " + errMessage);
                                Metrics2.incrementCounterAndRecord("AmazonAuthenticatorPlugin:OnError");
                                // If the bundle carries no error message, the plugin receives an
                                // empty error object.
                                pushNotificationsCallback.onError(createErrorObject(errMessage));
                            }

                            @Override
                            public void onSuccess(Bundle bundle) {
                                // The token is read from "value_key"; a missing value is reported
                                // as an error and the service is never called.
                                String accessToken = bundle.getString("value_key");
                                if (accessToken == null) {
                                    AppLogger.i(LOG_TAG,
                                                 "Retrieved null access token for GetPushNotificationsForApplication call");
                                    Metrics2.incrementCounterAndRecord("AmazonAuthenticatorPlugin:NullAccessToken");
                                    pushNotificationsCallback.onError(createErrorObject("Null access token"));
                                    return;
                                }
                                // The request is executed directly inside the token callback,
                                // using an ApiContext named for this API.
                                BaseRequest.ServiceResponse sr = getPandaService(directedId, accessToken)
                                               .execute(ApiContext.forApi("GetPushNotificationsForApplication"));
                                // Three outcomes: no JSON gives a generated error; JSON containing
                                // "pushNotifications" is passed whole to onSuccess; any other JSON
                                // is passed unchanged to onError.
                                if (sr.responseJson == null) {
                                    pushNotificationsCallback.onError(createErrorObject("Null response from Panda Service"));
                                } else if (sr.responseJson.has("pushNotifications")) {
                                    pushNotificationsCallback.onSuccess(sr.responseJson);
                                } else {
                                    pushNotificationsCallback.onError(sr.responseJson);
                                }
                            }
                        });
            }

            @Override
            public boolean isCredentialIdAvailable(String dtsn) {
                // A credential id counts as available when it is a key in the fido namespace
                // store.
                return getCredentialStore().contains(dtsn);
            }
        };

        AppLogger.i(LOG_TAG, "Initializing Amazon Authenticator Plugin.");
        AmazonAuthenticatorPlugin.init(this.mContext, pluginDependency);
    }

    public synchronized boolean startTIVApprovalForPushNotification(String pushNotification, Context context) {
        AppLogger.i(LOG_TAG, "Trying to start TIV Approval process with MAP ScreenTakeover");

        // The probe must run before any reference to AmazonAuthenticatorPlugin, which may be absent.
        if (!isPluginSupported()) {
            AppLogger.w(LOG_TAG, "AmazonAuthenticatorPlugin is not supported");
            return false;
        }

        // A null instance means init has not run, for example because hasCredentials was false, so
        // the approval is refused with false.
        final AmazonAuthenticatorPlugin plugin = AmazonAuthenticatorPlugin.getInstance();
        if ( plugin == null ) {
            AppLogger.i(LOG_TAG, "AmazonAuthenticator Plugin has not been initialized yet.");
            return false;
        }

        // The notification and the caller's context go straight to the plugin, and its result is
        // returned as is.
        return plugin.startTIVApprovalForPushNotification(pushNotification, context);
    }
}
