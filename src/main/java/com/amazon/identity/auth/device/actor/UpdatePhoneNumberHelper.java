/*
 * Runs the actor update-phone-number flow after the service has answered. startUpdatePhoneNumber
 * reads the redirect URL from the JSON reply and compares it with the return URL taken from the
 * options. If the redirect already points at /ap/maplanding on the return host, it skips the UI
 * and asks TokenManager for an actor access token, which reaches the caller through
 * UpdatePhoneNumberTokenCallback and UpdatePhoneNumberTokenRunnable. Otherwise it fills the
 * options, fetches cookies and launches ActorUpdatePhoneNumberActivity with the options and a
 * wrapped callback. handleErrorResponse turns a failed service reply into an error bundle for the
 * same kind of callback.
 */
package com.amazon.identity.auth.device.actor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.device.BaseRequest;
import com.amazon.identity.auth.device.activity.ActorUpdatePhoneNumberActivity;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.ActorFlowCallback;
import com.amazon.identity.auth.device.callback.RemoteCallbackWrapper;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.AuthEndpointErrorParser;
import com.amazon.identity.auth.device.framework.UriHelper;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.token.TokenManager;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.IntentUtils;
import com.amazon.identity.auth.device.utils.JsonUtils;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneNumberHelper extends ActorFlowHelper
{
    /**
     * TokenManager for the given context, used in this class only for the actor access token
     * shortcut. Cookie work goes through the OAuthTokenManager handed to the superclass instead.
     */
    private final TokenManager tokenManager;

    public UpdatePhoneNumberHelper(final OAuthTokenManager tokenManager, final Context context)
    {
        // The oAuthTokenManager that startUpdatePhoneNumber uses for cookies is not declared in
        // this class but inherited from ActorFlowHelper.
        super(tokenManager);
        this.tokenManager = TokenManager.getInstance(context);
    }

    //handles error response from authentication endpoint using the ActorFlowCallback
    public void handleErrorResponse(final ActorFlowCallback callback, final BaseRequest.ServiceResponse response)
    {
        final JSONObject unknownJSON = response.jsonResponse;
        // A reply without a JSON body can't be classified, so it is reported as PARSE_ERROR with
        // its own message and the method returns before any field lookup.
        if (unknownJSON == null)
        {
            AppLogger.e("ActorUpdatePhoneNumberHelper", "No json in the response!");
            callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                    "No json in the response!", true));
            return;
        }
        // Missing fields fall back to defaults rather than failing. No "error" gives the code
        // "ParseError", and no "error_description" gives a generic message, which becomes the
        // error text in every branch below.
        final String errorCode = JsonUtils.getString(unknownJSON, "error", "ParseError");
        final String errorDescription = JsonUtils.getString(response.jsonResponse, "error_description", "Service returned unknown error.");
        final AuthEndpointErrorParser.AuthErrorType error = AuthEndpointErrorParser.AuthErrorType.getAuthErrorTypeFromCode(errorCode);
        switch (error)
        {
            // Only these three types count as a bad request, reported with the flag false; every
            // other type becomes PARSE_ERROR with the flag true.
            case MissingValue:
            case InvalidToken:
            case InvalidRequest:
                callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.BAD_REQUEST,
                        errorDescription, false));
                break;
            default:
                callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                        errorDescription, true));
        }

    }

    //launch update phone number UI
    public void startUpdatePhoneNumber(final Context context, final String accountIdentifier,
                                final String actorId, final ActorFlowCallback callback, final Bundle optionsBundle,
                                final JSONObject jsonObject, final ApiCallContext apiCallCtx)
    {
        final Intent updatePhoneNumberIntent = IntentUtils.getActivityIntent(context, ActorUpdatePhoneNumberActivity.class.getName());
        // The call context configures the intent before the null check; a null call context leaves
        // the intent as built.
        if (apiCallCtx != null)
        {
            apiCallCtx.configureIntent(updatePhoneNumberIntent);
        }
        if (updatePhoneNumberIntent == null)
        {
            // An unresolvable activity is thrown to the caller rather than reported through the
            // callback.
            throw new RuntimeException("No activity can handle the intent. Probably because you do not declare ActorUpdatePhoneNumberActivity in Android manifest");
        }
        else
        {
            try
            {
                // getLoadingUrl throws JSONException when redirect_url can't be read, and the
                // catch below turns that into PARSE_ERROR before any token or cookie work.
                final String loadUrl = getLoadingUrl(jsonObject);
                final String returnUrl = getReturnToUrl(optionsBundle);
                final URI loadURI = UriHelper.toUri(loadUrl);
                final URI returnURI = UriHelper.toUri(returnUrl);
                // Both URLs must parse, they must share a host, and the load path must equal
                // /ap/maplanding exactly. For example, a path of /ap/maplanding/ with a trailing
                // slash, or a different host, takes the UI branch.
                if (loadURI != null && returnURI != null && loadURI.getHost().equals(returnURI.getHost())
                        && "/ap/maplanding".equals(loadURI.getPath()))
                {
                    /*
                    if the request will eventually redirect to /ap/maplanding,
                    then return the actor access token instead of launching the UI.
                    */
                    UpdatePhoneNumberTokenCallback callback2 = new UpdatePhoneNumberTokenCallback(this, callback);
                    // The result arrives later on UpdatePhoneNumberTokenCallback, which reports to
                    // the same caller callback, so nothing further happens on this thread.
                    tokenManager.getAccessToken(null, accountIdentifier, actorId,
                            "com.amazon.dcp.sso.token.oauth.amazon.actor.access_token", null, null, callback2, apiCallCtx);
                    return; //return since we are using asynchronous call
                }
                else
                {
                    // These keys go into the caller's own options bundle, which is copied into the
                    // intent extras below, so the activity receives the account, both URLs and the
                    // actor.
                    optionsBundle.putString("account_id", accountIdentifier);
                    optionsBundle.putString("load_url", loadUrl);
                    optionsBundle.putString("return_to_url", returnUrl);
                    optionsBundle.putString("actor_id", actorId);
                    //get cookies for the account before launching the UI
                    oAuthTokenManager.getCookies(accountIdentifier, actorId, optionsBundle.getString("key_sign_in_full_endpoint"), optionsBundle, apiCallCtx);
                }
            }
            catch (OAuthTokenManager.OAuthTokenManagerException e)
            {
                // A cookie failure ends the flow. The OAuthTokenManager's own error code is passed
                // on with a fixed message, and no activity starts.
                AppLogger.e("ActorUpdatePhoneNumberHelper", "Cannot get cookies before launching the update phone number UI");
                callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(
                        e.getError(),
                        "Cannot get cookies before launching the update phone number UI", true));
                return;
            }
            catch (JSONException e)
            {
                AppLogger.e("ActorUpdatePhoneNumberHelper", "Cannot parse JSON response for update phone number request");
                callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                        "Cannot parse JSON response for update phone number request", true));
                return;
            }

        }
        // Reached only on the UI branch, because the token branch and both catch blocks return
        // earlier.
        updatePhoneNumberIntent.putExtras(optionsBundle);
        // The caller's callback is wrapped so it can travel inside the intent to the activity.
        updatePhoneNumberIntent.putExtra("callback", new RemoteCallbackWrapper(callback));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as an application or service, and otherwise rejects the launch.
        if (!(context instanceof Activity))
        {
            updatePhoneNumberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(updatePhoneNumberIntent);
    }

    //retrieves loadUrl from the returned JSONObject
    @Override
    public String getLoadingUrl(final JSONObject jsonObject) throws JSONException
    {
        try
        {
            // Any failure reading redirect_url, not only JSON ones, is logged with the whole reply
            // and rethrown as JSONException, the type startUpdatePhoneNumber catches.
            return jsonObject.getString("redirect_url");
        }
        catch (Exception e)
        {
            AppLogger.e("ActorUpdatePhoneNumberHelper", jsonObject.toString(), e);
            throw new JSONException("Cannot get loading url from json response for update phone number flow");
        }
    }


}
