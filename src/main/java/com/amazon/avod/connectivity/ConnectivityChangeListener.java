package com.amazon.avod.connectivity;

/**
 * Implement this interface to be notified when a connectivity change has occurred.
 */
public interface ConnectivityChangeListener {
    /**
     * Gets both old and new network info, so listeners can compare them.
     */
    void onConnectionChange(DetailedNetworkInfo oldDetailedNetworkInfo, DetailedNetworkInfo newDetailedNetworkInfo);
}
