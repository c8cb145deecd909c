/*
 * Receives the result of the actor access token request made at the end of the update phone number
 * flow, relays it to the caller's RemoteCallbackWrapper, and then finishes the activity. onError
 * ignores the manager's bundle and sends GET_ACTOR_ACCESS_TOKEN_FAILED on whatever thread calls
 * it. onSuccess moves to a background thread and repackages the token.
 */
package com.amazon.identity.auth.device.activity;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.api.MAPErrorCallbackHelper;
import com.amazon.identity.auth.device.callback.RemoteCallbackWrapper;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.ThreadUtils2;

public class ActorUpdatePhoneNumberCallback implements Callback {

    private final RemoteCallbackWrapper wrapper;
    private final ActorUpdatePhoneNumberActivity activity;

    public ActorUpdatePhoneNumberCallback(final ActorUpdatePhoneNumberActivity activity,
                                          final RemoteCallbackWrapper wrapper) {
        this.activity = activity;
        this.wrapper = wrapper;
    }

    @Override
    public void onError(final Bundle result) {
        final String msg = "Cannot get actor access token before completing update phone number flow";
        AppLogger.e(activity.getLogTag(), msg);
        this.wrapper.onError(MAPErrorCallbackHelper.getErrorBundleForActorAPI(MAPError.ActorError.GET_ACTOR_ACCESS_TOKEN_FAILED, msg, true));
        this.activity.finish();
    }

    @Override
    public void onSuccess(final Bundle result) {
        ThreadUtils2.runOffMainThread(new Runnable() {
            @Override
            public void run() {
                final Bundle successBundle = new Bundle();
                // result_code 1 accompanies a success. The token is read from the manager bundle's
                // "value_key" entry and forwarded as "actor_access_token".
                successBundle.putInt("result_code", 1);
                successBundle.putString("actor_access_token",
                        result.getString("value_key"));
                wrapper.onSuccess(successBundle);
                // The activity closes only after the wrapper has been given the result.
                activity.finish();
            }
        });
    }
}
