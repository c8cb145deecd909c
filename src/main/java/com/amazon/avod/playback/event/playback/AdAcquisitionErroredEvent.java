/*
 * Carries a failed ad media download: the URL, the exception, statistics when there are any, and
 * the consumption id. The values are fixed at construction and exposed both as fields and through
 * getters.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Posted when an ad media file download failed.
 */
public class AdAcquisitionErroredEvent {
    public final String mRequestUrl;
    public final Exception mFailureCause;
    /**
     * Null when the download never started.
     */
    public final DownloadStatistics mStatistics;
    public final String mConsumptionId;

    public AdAcquisitionErroredEvent(final String requestUrl, final Exception failureCause, final DownloadStatistics statistics, final String consumptionId) {
        mRequestUrl = requestUrl;
        mFailureCause = failureCause;
        mStatistics = statistics;
        mConsumptionId = consumptionId;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public Exception getFailureCause() {
        return mFailureCause;
    }

    /**
     * Callers must null-check this result, because the field it returns can be null.
     */
    public DownloadStatistics getStatistics() {
        return mStatistics;
    }

    public String getConsumptionId() {
        return mConsumptionId;
    }
}
