/*
 * Reports a failed trickplay image download: the URL, the exception that ended it, download
 * statistics and live trickplay information, each held as a public final field with a getter.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Posted when a trickplay image download failed.
 */
public class TrickPlayDownloadErrorEvent {
    public final String mRequestUrl;
    /**
     * The original exception, kept unwrapped so handlers can inspect its type.
     */
    public final Exception mFailureCause;
    public final DownloadStatistics mStatistics;
    public final LiveTrickplayInformationHolder mLiveTrickplayInformationHolder;

    /**
     * No argument is checked, so a null cause reaches listeners unchanged.
     */
    public TrickPlayDownloadErrorEvent(final String requestUrl, final Exception failureCause, final DownloadStatistics statistics, final LiveTrickplayInformationHolder liveTrickplayInformationHolder) {
        mRequestUrl = requestUrl;
        mFailureCause = failureCause;
        mStatistics = statistics;
        mLiveTrickplayInformationHolder = liveTrickplayInformationHolder;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public DownloadStatistics getStatistics() {
        return mStatistics;
    }

    public LiveTrickplayInformationHolder getLiveTrickplayInformationHolder() {
        return mLiveTrickplayInformationHolder;
    }

    public Exception getFailureCause() {
        return mFailureCause;
    }
}
