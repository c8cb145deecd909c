/*
 * ConnectionEventListener queues this Runnable on its executor when the new network is WAN with
 * full access; running it calls onWanConnected.
 */
package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Encapsulate the WAN connected event.
 */
class WanConnectedEvent implements Runnable {

    private final ConnectionEventListener mListener;

    public WanConnectedEvent(@Nonnull final ConnectionEventListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        mListener.onWanConnected();
    }
}
