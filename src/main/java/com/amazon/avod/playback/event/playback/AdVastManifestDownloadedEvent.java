/*
 * Reports the end of an ad plan download whether it worked or not, with statistics, consumption
 * id, URL and the failure exception. Success and failure share one type. A listener tells them
 * apart by checking whether getException returns null, and must not assume the exception is
 * present.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Posted when an ad plan (VMAP/VAST) document download finished, successfully or not.
 */
public class AdVastManifestDownloadedEvent {
    public final DownloadStatistics mDownloadStatistics;
    public final String mConsumptionId;
    public final String mUrl;
    /**
     * Null when the download succeeded.
     */
    public final Exception mException;

    public AdVastManifestDownloadedEvent(final DownloadStatistics downloadStatistics, final String consumptionId, final String url, final Exception exception) {
        mDownloadStatistics = downloadStatistics;
        mConsumptionId = consumptionId;
        mUrl = url;
        mException = exception;
    }

    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    public String getConsumptionId() {
        return mConsumptionId;
    }

    public String getUrl() {
        return mUrl;
    }

    public Exception getException() {
        return mException;
    }
}
