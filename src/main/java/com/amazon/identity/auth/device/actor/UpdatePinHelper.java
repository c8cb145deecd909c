/*
 * Drives the actor update-pin flow once the service has replied. startUpdatePin takes the redirect
 * URL from the JSON reply and the return URL from the options. When the redirect lands on
 * /ap/maplanding at the return host, no UI is shown: TokenManager fetches the actor access token,
 * and UpdatePinTokenCallback and UpdatePinTokenRunnable pass it to the caller. Otherwise the
 * options are filled, cookies are fetched and ActorUpdatePinActivity starts with the options and
 * the wrapped callback. handleErrorResponse maps a failed reply to an error bundle.
 */
package com.amazon.identity.auth.device.actor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.device.BaseRequest;
import com.amazon.identity.auth.device.activity.ActorUpdatePinActivity;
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

public class UpdatePinHelper extends ActorFlowHelper
{
    /**
     * Context-wide TokenManager, used here only to fetch the actor access token when the UI is
     * skipped.
     */
    private final TokenManager tokenManager;

    public UpdatePinHelper(final OAuthTokenManager oAuthTokenManager, final Context context)
    {
        // The OAuthTokenManager goes to the superclass, and startUpdatePin's cookie call uses the
        // inherited oAuthTokenManager.
        super(oAuthTokenManager);
        this.tokenManager = TokenManager.getInstance(context);
    }

    //retrieves loadUrl from the returned JSONObject
    @Override
    public String getLoadingUrl(final JSONObject jsonObject) throws JSONException
    {
        try
        {
            // Any exception while reading redirect_url is logged with the full reply and rethrown
            // as JSONException, so startUpdatePin reports it as PARSE_ERROR.
            return jsonObject.getString("redirect_url");
        }
        catch (Exception e)
        {
            AppLogger.e("ActorUpdatePinHelper", jsonObject.toString(), e);
            throw new JSONException("Cannot get loading url from json response for update pin flow");
        }
    }

    //handles error response from authentication endpoint using the ActorFlowCallback
    public void handleErrorResponse(final ActorFlowCallback callback, final BaseRequest.ServiceResponse response)
    {
        final JSONObject unknownJSON = response.jsonResponse;
        // With no JSON body there is nothing to classify, so PARSE_ERROR is reported and the
        // method stops here.
        if (unknownJSON == null)
        {
            AppLogger.e("ActorUpdatePinHelper", "No json in the response!");
            callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                    "No json in the response!", true));
            return;
        }
        // Defaults stand in for missing fields: "ParseError" for the code and a generic text for
        // the description, which is the message in every branch.
        final String errorCode = JsonUtils.getString(unknownJSON, "error", "ParseError");
        final String errorDescription = JsonUtils.getString(response.jsonResponse, "error_description", "Service returned unknown error.");
        final AuthEndpointErrorParser.AuthErrorType error = AuthEndpointErrorParser.AuthErrorType.getAuthErrorTypeFromCode(errorCode);
        switch (error)
        {
            // Only these types map to BAD_REQUEST with the flag false; all others become
            // PARSE_ERROR with the flag true.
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

    //launch update pin UI
    public void startUpdatePin(final Context context, final String accountName, final String actorId,
                        final ActorFlowCallback outsideCallback, final Bundle optionsBundle,
                        final JSONObject jsonObject, final ApiCallContext apiCallCtx)
    {
        final Intent updatePinIntent = IntentUtils.getActivityIntent(context, ActorUpdatePinActivity.class.getName());
        // The call context is applied before the null check, and is skipped when absent.
        if (apiCallCtx != null)
        {
            apiCallCtx.configureIntent(updatePinIntent);
        }
        if (updatePinIntent == null)
        {
            // A missing activity declaration surfaces as an exception to the caller, not as a
            // callback error.
            throw new RuntimeException("No activity can handle the intent. Probably because you do not declare ActorUpdatePinActivity in Android manifest");
        }
        else
        {
            try
            {
                // A redirect_url that can't be read jumps to the JSONException catch before any
                // token or cookie request.
                final String loadUrl = getLoadingUrl(jsonObject);
                final String returnUrl = getReturnToUrl(optionsBundle);
                final URI loadURI = UriHelper.toUri(loadUrl);
                final URI returnURI = UriHelper.toUri(returnUrl);
                // The UI is skipped only when both URLs parse, the hosts match and the load path
                // is exactly /ap/maplanding. A path like /ap/maplanding?x or /ap/maplanding/ still
                // launches the UI, since the query is not part of the path while the trailing
                // slash is.
                if (loadURI != null && returnURI != null && loadURI.getHost().equals(returnURI.getHost())
                        && "/ap/maplanding".equals(loadURI.getPath()))
                {
                    /*
                    if the request will eventually redirect to /ap/maplanding,
                    then return the actor access token instead of launching the UI.
                    */
                    UpdatePinTokenCallback callback2 = new UpdatePinTokenCallback(this, outsideCallback);
                    // Asynchronous: UpdatePinTokenCallback later reports to outsideCallback, so
                    // this method returns right away.
                    tokenManager.getAccessToken(null, accountName, actorId,
                            "com.amazon.dcp.sso.token.oauth.amazon.actor.access_token", null, null, callback2, apiCallCtx);
                    return; //return since we are using asynchronous call
                }
                else
                {
                    // Written into the caller's bundle before the cookie call; putExtras below
                    // copies the same bundle into the intent for the activity.
                    optionsBundle.putString("account_id", accountName);
                    optionsBundle.putString("load_url", loadUrl);
                    optionsBundle.putString("return_to_url", returnUrl);
                    optionsBundle.putString("actor_id", actorId);
                    //get cookies for the account before launching the UI
                    oAuthTokenManager.getCookies(accountName, actorId, optionsBundle.getString("key_sign_in_full_endpoint"), optionsBundle, apiCallCtx);
                }
            }
            catch (OAuthTokenManager.OAuthTokenManagerException e)
            {
                // Cookie failure stops the launch and forwards the manager's error code with a
                // fixed message.
                AppLogger.e("ActorUpdatePinHelper", "Cannot get cookies before launching the update pin UI");
                outsideCallback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(
                        e.getError(),
                        "Cannot get cookies before launching the update pin UI", true));
                return;
            }
            catch (JSONException e)
            {
                AppLogger.e("ActorUpdatePinHelper", "Cannot parse JSON response for update pin request");
                outsideCallback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.CommonError.PARSE_ERROR,
                        "Cannot parse JSON response for update pin request", true));
                return;
            }

        }
        // Only the UI branch gets here; every other path has already returned.
        updatePinIntent.putExtras(optionsBundle);
        // Wraps the caller's callback so the activity can receive it through the intent.
        updatePinIntent.putExtra("callback", new RemoteCallbackWrapper(outsideCallback));
        // Non-Activity contexts need FLAG_ACTIVITY_NEW_TASK, or Android refuses to start the
        // activity.
        if (!(context instanceof Activity))
        {
            updatePinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(updatePinIntent);
    }

}
