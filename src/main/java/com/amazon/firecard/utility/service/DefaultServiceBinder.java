/*
 * Passes every bind request straight to the given context, so its return value and flag handling
 * are exactly those of Context.bindService.
 */
package com.amazon.firecard.utility.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * {@link ServiceBinder} that binds through {@link Context#bindService}.
 */
public class DefaultServiceBinder implements ServiceBinder {
    @Override
    public boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        return context.bindService(intent, connection, flags);
    }
}
