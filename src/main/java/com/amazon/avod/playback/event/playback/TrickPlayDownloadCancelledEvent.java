/*
 * Reports a cancelled trickplay image download with its URL, download statistics and live
 * trickplay information; a plain holder, not a PlaybackEvent, so it has no event time.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Posted when a trickplay image download was cancelled.
 */
public class TrickPlayDownloadCancelledEvent {
    public final String mRequestUrl;
    public final DownloadStatistics mStatistics;
    /**
     * The same three fields appear on the success and error events, so handlers can treat the
     * three alike.
     */
    public final LiveTrickplayInformationHolder mLiveTrickplayInformationHolder;

    /**
     * Stores the references as given, with no null checks.
     */
    public TrickPlayDownloadCancelledEvent(final String requestUrl, final DownloadStatistics statistics, final LiveTrickplayInformationHolder liveTrickplayInformationHolder) {
        mRequestUrl = requestUrl;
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
}
