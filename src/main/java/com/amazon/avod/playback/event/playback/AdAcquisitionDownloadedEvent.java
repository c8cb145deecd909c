/*
 * Carries a finished ad media download: the requested URL, its download statistics and the
 * consumption id it belongs to. Each value is exposed both as a public final field and through a
 * getter that returns the same reference.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Posted when an ad media file was downloaded.
 */
public class AdAcquisitionDownloadedEvent {
    public final String mRequestUrl;
    public final DownloadStatistics mStatistics;
    public final String mConsumptionId;

    public AdAcquisitionDownloadedEvent(final String requestUrl, final DownloadStatistics statistics, final String consumptionId) {
        mRequestUrl = requestUrl;
        mStatistics = statistics;
        mConsumptionId = consumptionId;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public DownloadStatistics getStatistics() {
        return mStatistics;
    }

    public String getConsumptionId() {
        return mConsumptionId;
    }
}
