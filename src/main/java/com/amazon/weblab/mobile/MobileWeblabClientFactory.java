package com.amazon.weblab.mobile;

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

}
