package com.amazon.avod.userdownload;

import com.amazon.avod.acos.StorageHelper;

/**
 * This class can be overridden by other products to provide their own implementation of the
 * Download Manager {@link PVDownloadManagerPlayerShim} and StorageHelper.
 */
public abstract class PVDownloadsPlayerShim {
    /** PVDownloadManagerPlayerShim that can be overridden to support various downloadTypes */
    public PVDownloadManagerPlayerShim mPVDownloadManager;

    public abstract PVDownloadManagerPlayerShim getDownloadManager();

    /**
     * @return the {@link StorageHelper} object
     */
    public abstract StorageHelper getStorageHelper();

    /**
     * @return {@code PVDownloadManagerPlayerShim} implementation
     */
    public PVDownloadManagerPlayerShim getPlayerDownloadManagerProxy() {
        // An assigned mPVDownloadManager overrides the subclass's manager. While it is null,
        // getDownloadManager() is called on every request.
        return mPVDownloadManager != null ? mPVDownloadManager : getDownloadManager();
    }

    /**
     * @return the shared instance, set in {@link Holder} when the player SDK initializes
     */
    public static PVDownloadsPlayerShim getInstance() {
        return Holder.sInstance;
    }

    /**
     * Holds the shared {@link PVDownloadsPlayerShim} instance.
     */
    public static class Holder {
        /**
         * Volatile so an assigned instance is visible across threads. Null until assigned.
         */
        public static volatile PVDownloadsPlayerShim sInstance;

        private Holder() {
        }
    }
}
