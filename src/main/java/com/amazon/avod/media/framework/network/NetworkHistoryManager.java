package com.amazon.avod.media.framework.network;

import java.nio.ByteBuffer;

/**
 * Provides network history to the Media System
 */
public interface NetworkHistoryManager {

    /**
     * Set the network information. Ensures any listeners receive the update
     *
     * @param totalBytesSatisfied the number of bytes downloaded during this call
     * @param startNanoSeconds the start time of the download
     * @param endNanoSeconds the end time of the download
     */
    public void setNetworkInfo(int totalBytesSatisfied, ByteBuffer buffer, long startNanoSeconds, long endNanoSeconds);

    /**
     * Returns the name of the current network, as set through {@link #setNetworkInfo(int, ByteBuffer, long, long)}.
     */
    public String getCurrentNetworkName();


    /**
     * Return current network history list.
     */
    public NetworkHistory getCurrentNetworkHistory();


}
