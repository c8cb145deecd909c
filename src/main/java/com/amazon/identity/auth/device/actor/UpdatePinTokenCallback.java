/*
 * Handles the asynchronous actor access token result for UpdatePinHelper's shortcut path. An error
 * becomes a fixed actor error for the caller, and a success moves to UpdatePinTokenRunnable off
 * the main thread.
 */
package com.amazon.identity.auth.device.actor;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.ActorFlowCallback;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.ThreadUtils2;

public class UpdatePinTokenCallback implements Callback
{
    /**
     * The caller's ActorFlowCallback, which receives the final outcome.
     */
    public final ActorFlowCallback callback;
    public final UpdatePinHelper helper;

    public UpdatePinTokenCallback(final UpdatePinHelper helper, final ActorFlowCallback callback)
    {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onError(final Bundle tokenErrorBundle)
    {
        // The token error details are dropped in favour of GET_ACTOR_ACCESS_TOKEN_FAILED and this
        // fixed message.
        final String errorTitle = "Cannot get actor access token before completing update pin flow";
        AppLogger.e("ActorUpdatePinHelper", errorTitle);
        callback.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.ActorError.GET_ACTOR_ACCESS_TOKEN_FAILED,
                errorTitle, true));
    }

    //pass the returned access token to the callback off the main thread
    @Override
    public void onSuccess(final Bundle bundle)
    {
        // The bundle is passed through unread; the runnable pulls out the token.
        ThreadUtils2.runOffMainThread(new UpdatePinTokenRunnable(this, bundle));
    }
}
