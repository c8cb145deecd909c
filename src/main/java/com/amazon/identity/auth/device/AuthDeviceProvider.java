/*
 * Builds one shared holder that pairs a DeviceDataReader with a FrameworkProvider, chosen from the
 * checks in DeviceRegistrationChecker. The constructor tries four setups in order and keeps the
 * first that applies: the system data reader, the shared data store, framework support, and
 * finally the local store with the default provider. getDataStore and getFrameworkProvider both go
 * through getInstance, so the context given on the first call fixes the choice.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.framework.ContextHelper;
import com.amazon.identity.auth.device.framework.DefaultFrameworkProvider;
import com.amazon.identity.auth.device.framework.FrameworkProvider;

public final class AuthDeviceProvider
{
    /**
     * Volatile is required for the double-checked locking in getInstance, so other threads never
     * see a half-built instance.
     */
    private static volatile AuthDeviceProvider instance = null;
    private DeviceDataReader dataStore;
    private FrameworkProvider frameworkProvider;

    // Picks the framework provider and data store implementations for the current platform.
    private AuthDeviceProvider(Context context) {
        // Computed once and reused: it gates the first branch and is passed on to
        // SharedDataStore.create.
        boolean boolean1 = DeviceRegistrationChecker.isSourceAvailable(context, SystemDataReader.SOURCE);

        if (boolean1 && DeviceRegistrationChecker.useSystemDataReader(context)) {
            frameworkProvider = new DefaultFrameworkProvider(context);
            dataStore = new DeviceInfoDataStore(new SystemDataReader(ContextHelper.getInstance(context)), context);
            return;
        }

        if (DeviceRegistrationChecker.useSharedDataStore(context)) {
            SharedDataStore b = SharedDataStore.create(context, boolean1);
            frameworkProvider = b.getFrameworkProvider();
            dataStore = b;
            return;
        }

        if (DeviceRegistrationChecker.useFrameworkSupport(context)) {
            frameworkProvider = new FrameworkSupport.Provider(context);
            dataStore = LocalDataStore.getInstance(context);
            return;
        }

        frameworkProvider = new DefaultFrameworkProvider(context);
        dataStore = LocalDataStore.getInstance(context);
    }

    /**
     * Replaces any existing instance unconditionally and without locking; references already
     * handed out keep pointing at the old pair.
     */
    public static void generateNewInstance(Context context) {
        instance = new AuthDeviceProvider(context);
    }

    public static AuthDeviceProvider getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (AuthDeviceProvider.class)
            {
                // Rechecked under the lock so two threads that both passed the first check build
                // only one instance.
                if (instance == null)
                {
                    generateNewInstance(context);
                }
            }
        }
        return instance;
    }

    public static DeviceDataReader getDataStore(Context context)
    {
        return getInstance(context).dataStore;
    }

    public static FrameworkProvider getFrameworkProvider(Context context)
    {
        return getInstance(context).frameworkProvider;
    }
}
