package com.amazon.imdb.tv.mobile.app.util;

/**
 * Cellular connectivity listener providing connectivity changed callbacks
 */
public interface CellularConnectivityListener {
    /**
     * Paired with offCellularConnection to report each change in cellular connectivity.
     */
    void onCellularConnection();
    void offCellularConnection();
}
