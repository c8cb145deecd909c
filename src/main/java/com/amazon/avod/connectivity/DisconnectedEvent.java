/*
 * ConnectionEventListener hands this Runnable to its executor when the new network lacks full
 * access, so onDisconnected runs off the caller's thread.
 */
package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Encapsulate the disconnected event.
 */
class DisconnectedEvent implements Runnable {

    private final ConnectionEventListener mListener;

    public DisconnectedEvent(@Nonnull final ConnectionEventListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        mListener.onDisconnected();
    }
}
