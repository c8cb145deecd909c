package com.amazon.bolthttp;

import android.net.NetworkInfo;

import java.io.IOException;

/**
 * An {@link IOException} which is thrown when a network request attempt times out while waiting for active connectivity.
 */
public class ConnectivityTimeoutException extends IOException
{
    /**
     * The last {@link NetworkInfo.DetailedState} this timeout saw
     */
    public final NetworkInfo.DetailedState mLastSeenState;

    /**
     * lastSeenState is not checked and may be null; the exception carries no message.
     */
    public ConnectivityTimeoutException(final NetworkInfo.DetailedState lastSeenState)
    {
        mLastSeenState = lastSeenState;
    }
}
