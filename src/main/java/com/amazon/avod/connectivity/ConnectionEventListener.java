package com.amazon.avod.connectivity;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener which turns network state changes into Wi-Fi connected, WAN connected and
 * disconnected events.
 *
 * Once instantiated, make sure to call {@link #initialize(ExecutorService)} with an appropriate
 * executor service so that event callbacks occur off of the main thread, which should not be used
 * for service or network request work.
 */
public abstract class ConnectionEventListener extends ConnectionChangeListener {

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public ExecutorService mExecutor;

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void initialize(@Nonnull final ExecutorService executor) {
        // Repeat calls return early, so the first executor stays in use. registerListener calls
        // this on every registration, so re-registering never swaps the executor.
        if (mInitializationLatch.isInitialized()) {
            return;
        }

        // The latch is started before the executor is stored and completed only after. It
        // therefore reports initialized only once mExecutor is set.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);

        Preconditions.checkNotNull(executor, "executor");
        mExecutor = executor;

        mInitializationLatch.complete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onConnectionChange(@Nullable final DetailedNetworkInfo from,
                                         @Nonnull final DetailedNetworkInfo to) {
        // Guards against dispatching before initialize has supplied the executor that the events
        // below run on.
        mInitializationLatch.checkInitialized();

        final boolean wifiConnected = to.mNetworkType == NetworkType.WIFI && to.hasFullNetworkAccess();
        final boolean wanConnected = to.mNetworkType == NetworkType.WAN && to.hasFullNetworkAccess();

        // At most one event is queued per change. A state without full access always yields a
        // disconnected event, whatever its type; a full-access ETHERNET or OTHER network yields no
        // event.
        if (wifiConnected && to.hasFullNetworkAccess()) {
            mExecutor.execute(new WifiConnectedEvent(this));
        } else if (wanConnected && to.hasFullNetworkAccess()) {
            mExecutor.execute(new WanConnectedEvent(this));
        } else if (!to.hasFullNetworkAccess()) {
            mExecutor.execute(new DisconnectedEvent(this));
        }
    }

    public abstract void onDisconnected();

    public abstract void onWanConnected();

    public abstract void onWifiConnected();
}
