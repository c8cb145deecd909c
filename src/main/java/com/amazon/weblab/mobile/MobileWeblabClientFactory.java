package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Factory to manage MobileWeblab instances during lifecycle of Android application process.
 */
public class MobileWeblabClientFactory
{
    /**
     * Map that holds all MobileWeblab instances for this Android application.
     */
    public static HashMap<String, WeakReference<IMobileWeblabClient>> sClients;

    /** Initialize static members. */
    static
    {
        // Weak values let a client be garbage-collected once nothing else holds it, so an entry
        // may yield null.
        sClients = new HashMap<String, WeakReference<IMobileWeblabClient>>();
    }

    /**
     * Returns the client of the attributes' identifier while it lives, else makes one.
     */
    public static synchronized IMobileWeblabClient createMobileWeblabClient(
            final MobileWeblabClientAttributes attributes, final IMobileWeblabRuntimeConfiguration configuration,
            final String sessionId, final String marketplaceId, final String directedId, final Context context)
    {
        final WeakReference<IMobileWeblabClient> existing = sClients.get(attributes.mIdentifier);
        IMobileWeblabClient client = existing == null ? null : existing.get();
        if (client == null) {
            client = new WeblabClientWithNameValidation(attributes, configuration, sessionId, marketplaceId,
                    directedId, context);
            sClients.put(attributes.mIdentifier, new WeakReference<IMobileWeblabClient>(client));
        }
        return client;
    }

}
