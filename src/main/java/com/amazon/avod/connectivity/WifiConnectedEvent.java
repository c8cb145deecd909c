/*
 * ConnectionEventListener queues this Runnable on its executor when the new network is Wi-Fi with
 * full access; running it calls onWifiConnected.
 */
package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Encapsulate the Wi-fi connected event.
 */
class WifiConnectedEvent implements Runnable {

    private final ConnectionEventListener mListener;

    public WifiConnectedEvent(@Nonnull final ConnectionEventListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        mListener.onWifiConnected();
    }
}
