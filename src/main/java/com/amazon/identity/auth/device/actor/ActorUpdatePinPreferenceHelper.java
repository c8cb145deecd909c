/*
 * Runs the actor PIN-preference update flow. startUpdatePinPreference reads a redirect URL from
 * the service JSON through parseRedirectUrl. If that URL already points at the maplanding path on
 * the return-to host, it fetches the actor access token from TokenManager and reports it through
 * the callback with no UI. Otherwise it fills the options bundle, asks the inherited
 * OAuthTokenManager for actor cookies, and launches ActorUpdatePinPreferenceActivity with the
 * options and a wrapped callback. handleAuthError turns a failed service response into an error
 * bundle on the same kind of callback.
 */
package com.amazon.identity.auth.device.actor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.device.BaseRequest;
import com.amazon.identity.auth.device.activity.ActorUpdatePinPreferenceActivity;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.BundleCallback;
import com.amazon.identity.auth.device.callback.RemoteCallbackWrapper;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.AuthEndpointErrorParser;
import com.amazon.identity.auth.device.framework.UriUtils;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.token.TokenManager;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.IntentUtils;
import com.amazon.identity.auth.device.utils.JsonUtils;
import com.amazon.identity.auth.device.utils.ThreadUtils2;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class ActorUpdatePinPreferenceHelper extends ActorFlowHelper {
    /**
     * Resolved once from the context in the constructor; used only for the direct token fetch when
     * the loading page is already the landing page.
     */
    private TokenManager tokenManager;

    /**
     * Passes the OAuth manager to the base helper, where it is later used as oAuthTokenManager for
     * the cookie request.
     */
    public ActorUpdatePinPreferenceHelper(OAuthTokenManager oAuthTokenManager, Context context)
    {
        super(oAuthTokenManager);
        tokenManager = TokenManager.getInstance(context);
    }

    /**
     * Any failure reading redirect_url, such as a missing key, is logged with the full response
     * and rethrown as one JSONException, so startUpdatePinPreference handles every parse problem
     * in its single JSONException branch.
     */
    @Override
    public String parseRedirectUrl(JSONObject json) throws JSONException {
        try {
            String loadUrl = json.getString("redirect_url");
            return loadUrl;
        }
        catch (Exception ex) {
            AppLogger.e("ActorUpdatePinPreferenceHelper", json.toString(), ex);
            throw new JSONException("Cannot get loading url from json response for update pin preference flow");
        }
    }

    /**
     * Each branch calls callback.onError exactly once; the boolean passed with the error differs
     * by branch.
     */
    public void handleAuthError(final BundleCallback callback, BaseRequest.ServiceResponse response) {
        JSONObject json = response.jsonResponse;
        // A response without a body is reported as PARSE_ERROR instead of failing on the lookups
        // below.
        if (json == null) {
            AppLogger.e("ActorUpdatePinPreferenceHelper", "No json in the response!");
            callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                    "No json in the response!", true));
        }
        else {
            // Missing fields fall back to defaults, so a body with neither key still yields a code
            // and the generic description.
            String errorCode = JsonUtils.getStringOrDefault(json, "error", "ParseError");
            String error_description = JsonUtils.getStringOrDefault(response.jsonResponse, "error_description", "Service returned unknown error.");

            AuthEndpointErrorParser.AuthErrorType type = AuthEndpointErrorParser.AuthErrorType.getAuthErrorTypeFromCode(errorCode);
            // Only the three listed error types become BAD_REQUEST with the flag false; every
            // other type goes to the default branch as PARSE_ERROR with the flag true.
            switch (type) {
                case MissingValue:
                case InvalidToken:
                case InvalidRequest:
                    callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.BAD_REQUEST,
                            error_description, false));
                    break;
                default:
                    callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                            error_description, true));
            }
        }
    }

    /**
     * The options bundle is written to directly, so on the UI path the caller's bundle is changed
     * and sent as intent extras. Parse or cookie failures go to the callback and return without
     * starting anything.
     */
    public void startUpdatePinPreference(Context context,
                                final String accountId,
                                final String actorId,
                                final BundleCallback callback,
                                final Bundle options,
                                final JSONObject json,
                                final ApiCallContext apiCallContext) {

        Intent intent = IntentUtils.getResolvableIntent(context, ActorUpdatePinPreferenceActivity.class.getName());

        if (apiCallContext != null) {
            apiCallContext.addToIntent(intent);
        }

        // A missing activity declaration is treated as a programming error, so it throws instead
        // of reporting through the callback.
        if (intent == null) {
            throw new RuntimeException("No activity can handle the intent."
                    + " Probably because you do not declare ActorUpdatePinPreferenceActivity in Android manifest");
        }

        try {
            String loadingUrl = this.parseRedirectUrl(json);

            // Make sure the return_to_url host equals to the loading_url host
            String returnToUrl = getReturnToUrl(options);
            // A null from either parse skips the shortcut and falls through to launching the
            // activity. For example, a loading URL with path /ap/maplanding on the return-to host
            // skips the UI, while a different path on the same host still opens it.
            final URI loadingUri = UriUtils.parseUri(loadingUrl);
            final URI returnToUri = UriUtils.parseUri(getReturnToUrl(options));
            if (loadingUri != null && returnToUri != null &&
                loadingUri.getHost().equals(returnToUri.getHost()) && // Returned host must match the loading_url host
                "/ap/maplanding".equals(loadingUri.getPath())) { // Verify returned path
                // Already on the landing page, so fetch the actor access token directly
                tokenManager.getToken(
                        null, accountId, actorId, "com.amazon.dcp.sso.token.oauth.amazon.actor.access_token",
                        null, null, new Callback() {
                            // Token failures are reported as GET_ACTOR_ACCESS_TOKEN_FAILED; the
                            // underlying error bundle is not forwarded.
                            @Override
                            public void onError(Bundle erroBundle) {
                                AppLogger.e("ActorUpdatePinPreferenceHelper", "Cannot get actor access token before completing update pin preference flow");
                                callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(
                                                MAPError.ActorError.GET_ACTOR_ACCESS_TOKEN_FAILED,
                                                "Cannot get actor access token before completing update pin preference flow",
                                                true));
                            }

                            @Override
                            public void onSuccess(final Bundle bundle) {
                                // The caller's success callback runs off the main thread.
                                ThreadUtils2.runOffMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bundle result = new Bundle();
                                        // The token arrives under value_key and is handed back as
                                        // actor_access_token together with result_code 1.
                                        result.putInt("result_code", 1);
                                        result.putString("actor_access_token",
                                                bundle.getString("value_key"));

                                        callback.onSuccess(result);
                                    }
                                });
                            }
                        },
                        apiCallContext);
                // Returning here means no activity is launched once the token request is issued;
                // the callback fires later.
                return;
            }

            // Prepare the options for the actor update pin preference activity
            options.putString("account_id", accountId);
            // These values reach the activity as intent extras through putExtras below.
            options.putString("load_url", loadingUrl);
            options.putString("return_to_url", returnToUrl);
            options.putString("actor_id", actorId);
            // Uses the sign-in endpoint the caller put in options. It may throw
            // OAuthTokenManagerException, which the first catch reports with that exception's own
            // error.
            oAuthTokenManager.getActorCookies(accountId, actorId, options.getString("key_sign_in_full_endpoint"), options, apiCallContext);
        } catch (OAuthTokenManager.OAuthTokenManagerException e) {
            AppLogger.e("ActorUpdatePinPreferenceHelper", "Cannot get cookies before launching the update pin preference UI");
            callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(
                    e.getError(), "Cannot get cookies before launching the update pin preference UI", true));
            return;
        } catch (JSONException e) {
            AppLogger.e("ActorUpdatePinPreferenceHelper", "Cannot parse JSON response for update pin preference request");
            callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(
                    MAPError.CommonError.PARSE_ERROR, "Cannot parse JSON response for update pin preference request", true));
            return;
        }

        // Extras are copied only after the cookie call succeeds, so the activity receives the
        // completed options.
        intent.putExtras(options);
        // The callback is wrapped so it can travel inside the intent to the activity.
        intent.putExtra("callback", new RemoteCallbackWrapper(callback));

        if (!(context instanceof Activity)) {
            // This flag requires to be set if context is not activity. Thus we check on it before adding it
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }
}
