/*
 * Immutable record of the saved statistics for one network, keyed by its name; the history manager
 * builds it both from a database row and from values about to be saved.
 */
package com.amazon.avod.media.framework.network;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Information about the user's network statistics over time.
 */
public class NetworkHistory {
    /**
     * requireNonNull makes the constructor throw NullPointerException for a null name, since the
     * name is the database key.
     */
    public final String mNetworkName;
    public final int mContentAccessorAverageBandwidthBps;
    /**
     * May be null; the buffer is kept by reference as passed in.
     */
    public final ByteBuffer mHeuristicsState;
    public final long mHeuristicAverageBandwidthBps;
    public final long mHeuristicStdevBandwidthBps;

    public NetworkHistory(final String networkName,
                          final int bandwidthBps,
                          final ByteBuffer heuristicsState,
                          final long heuristicAverageBandwidthBps,
                          final long heuristicStandardDeviationBandwidthBps) {
        mNetworkName = Objects.requireNonNull(networkName);
        this.mContentAccessorAverageBandwidthBps = bandwidthBps;
        mHeuristicsState = heuristicsState;
        mHeuristicAverageBandwidthBps = heuristicAverageBandwidthBps;
        mHeuristicStdevBandwidthBps = heuristicStandardDeviationBandwidthBps;
    }

    /**
     * The only accessor; persistence reads the other fields directly.
     */
    public int getAverageBandwidthBps() {
        return mContentAccessorAverageBandwidthBps;
    }
}
