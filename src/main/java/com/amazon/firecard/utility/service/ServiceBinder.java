package com.amazon.firecard.utility.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds to services; lets {@link ServiceConnector} bind through something other than the context.
 */
public interface ServiceBinder {
    /**
     * @return true if the service was found and binding started
     */
    boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags);
}
