package com.amazon.avod.identity;

import com.amazon.avod.listeners.SetListenerProxy;

/**
 * Allows for registration of internal listeners for identity changes. i.e. registering/deregistering a customer id or a
 * user id.
 */
public class IdentityChangeBroadcaster extends SetListenerProxy<IdentityChangeListener> {
    
    /**
     * Adds nothing here, so all behavior comes from SetListenerProxy.
     */
    public IdentityChangeBroadcaster() {
    }
}
