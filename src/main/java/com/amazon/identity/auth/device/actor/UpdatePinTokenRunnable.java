/*
 * Turns the token result into the caller's success bundle and delivers it when run.
 */
package com.amazon.identity.auth.device.actor;

import android.os.Bundle;

public class UpdatePinTokenRunnable implements Runnable
{
    public final Bundle bundle;
    public final UpdatePinTokenCallback parent;

    public UpdatePinTokenRunnable(final UpdatePinTokenCallback parent, final Bundle tokenResultBundle)
    {
        this.parent = parent;
        this.bundle = tokenResultBundle;
    }

    @Override
    public void run()
    {
        final Bundle options = new Bundle();
        options.putInt("result_code", 1);
        // The token is read from "value_key"; if that key is missing it is null, yet result code 1
        // is still sent.
        options.putString("actor_access_token", bundle.getString("value_key"));
        parent.callback.onSuccess(options);
    }
}
