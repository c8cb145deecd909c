package com.amazon.avod.media.download.plugin;

/**
 * A container for download data & download time.
 */
public class DownloadData<T> {
    /**
     * No null check, so the data is whatever the caller passed, null included.
     */
    public final T mDownloadData;
    public final long mDownloadTime;

    public DownloadData(T downloadedData, long downloadTime) {
        mDownloadData = downloadedData;
        mDownloadTime = downloadTime;
    }
}
