package com.amazon.bolthttp.internal.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.internal.Logger;
import com.google.common.base.Preconditions;

/**
 * This class checks if there is current network connectivity.
 */
public final class ConnectivityChecker {

    /**
     * Used to wrap all access to the internal state of this class.
     */
    public final Object mLock = new Object();

    /**
     * Set to the current network connectivity state.
     */
    public volatile NetworkInfo.DetailedState mCurrentState = null;

    /**
     * Set to the number of consecutive failed connectivity checks.
     */
    public volatile int mNumFailedChecks = 0;

    /**
     * Set to the time that the next connectivity check should occur.
     */
    public volatile long mNextCheckTimestamp = 0;

    /**
     * The connectivity manager to check for network connectivity.
     */
    public final ConnectivityManager mConnectivityManager;

    /**
     * The logger for diagnostic output. Never null.
     */
    public final Logger mLogger;


    /**
     * Create a connectivity checker.
     *
     * @param config The Bolt runtime configuration.
     * @param logger The logger for diagnostic output.
     */
    public ConnectivityChecker(final BoltConfig config, final Logger logger) {
        super();

        Preconditions.checkNotNull(config, "config");
        // Only config itself is null-checked; the manager is copied as-is, so mConnectivityManager
        // may be null if the configuration holds none.
        mConnectivityManager = config.mConnectivityManager;

        // This check runs after the manager is copied, but a null logger still fails construction,
        // so mLogger is never null.
        Preconditions.checkNotNull(logger, "logger");
        mLogger = logger;
    }
}
