package com.amazon.avod.connectivity;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A {@link ConnectivityChangeListener} that {@link NetworkConnectionManager} hands its event
 * executor when it is registered.
 */
public abstract class ConnectionChangeListener implements ConnectivityChangeListener {
    /**
     * Called on registration; listeners that do work off the notifying thread keep the executor.
     */
    public void initialize(@Nonnull final ExecutorService executor) {
    }
}
