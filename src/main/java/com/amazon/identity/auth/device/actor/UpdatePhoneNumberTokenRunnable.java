/*
 * Builds the success result for the token shortcut and delivers it to the caller's callback when
 * run.
 */
package com.amazon.identity.auth.device.actor;

import android.os.Bundle;

public class UpdatePhoneNumberTokenRunnable implements Runnable
{
    public final Bundle bundle;
    public final UpdatePhoneNumberTokenCallback parent;

    public UpdatePhoneNumberTokenRunnable(final UpdatePhoneNumberTokenCallback parent, final Bundle bundle)
    {
        this.parent = parent;
        this.bundle = bundle;
    }

    @Override
    public void run()
    {
        final Bundle options = new Bundle();
        options.putInt("result_code", 1);
        // The token comes from "value_key"; if that key is absent, Bundle.getString gives null,
        // and the caller still receives result code 1.
        options.putString("actor_access_token", bundle.getString("value_key"));
        parent.callback.onSuccess(options);
    }
}
