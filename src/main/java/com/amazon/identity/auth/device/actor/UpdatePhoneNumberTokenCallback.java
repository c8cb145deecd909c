/*
 * Receives the asynchronous actor access token result requested by UpdatePhoneNumberHelper and
 * forwards it to the caller's ActorFlowCallback. Failures are reported at once, while successes
 * are handed to UpdatePhoneNumberTokenRunnable on a background thread.
 */
package com.amazon.identity.auth.device.actor;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.ActorFlowCallback;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.ThreadUtils2;

public class UpdatePhoneNumberTokenCallback implements Callback
{
    /**
     * The caller's callback, which receives the final success or error.
     */
    public final ActorFlowCallback callback;
    public final UpdatePhoneNumberHelper helper;

    public UpdatePhoneNumberTokenCallback(UpdatePhoneNumberHelper helper, ActorFlowCallback callback)
    {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onError(Bundle tokenErrorBundle)
    {
        // The token error bundle's contents are not passed on. The caller always gets
        // GET_ACTOR_ACCESS_TOKEN_FAILED with this fixed message.
        final String errorTitle = "Cannot get actor access token before completing update phone number flow";
        AppLogger.e("ActorUpdatePhoneNumberHelper", errorTitle);
        callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.ActorError.GET_ACTOR_ACCESS_TOKEN_FAILED,
                errorTitle, true));
    }

    //pass the returned access token to the callback off the main thread
    @Override
    public void onSuccess(Bundle tokenResultBundle)
    {
        // The token bundle is not read here; the runnable extracts the token from it.
        ThreadUtils2.runOffMainThread(new UpdatePhoneNumberTokenRunnable(this, tokenResultBundle));
    }
}
