package com.amazon.avod.media.downloadservice;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * The {@link DownloadService} provides a set of download-specific caller and event listener
 * mechanisms.
 */
public interface DownloadService {

    /**
     * Enqueues the request for downloading.
     *
     * @param downloadRequest a {@link DownloadRequest} describing the download
     *
     * @param shouldEnsureRequestBlocksEnqueuingUntilSubmitted a boolean flag indicating whether
     * the request should block until it has actually been submitted and enqueued
     */
    void submitDownloadRequest(
            @Nonnull final DownloadRequest downloadRequest,
            final boolean shouldEnsureRequestBlocksEnqueuingUntilSubmitted);

    /**
     * Cancels a download request.
     *
     * @param downloadRequest the {@link DownloadRequest} to find and cancel
     */
    void cancelDownloadRequest(
            @Nonnull final DownloadRequest downloadRequest);

    /**
     * Sets the maximum buffer for the primary content.
     *
     * @param maxBufferInNanoSeconds the max buffer duration in nano seconds
     */
    void setMaxPrimaryContentBufferInNanos(final long maxBufferInNanoSeconds);

    /**
     * Updates the buffer duration for the current primary content.
     *
     * @param bufferDurationInNanos the buffer duration in nano seconds
     */
    void updatePrimaryContentBufferInNanos(final long bufferDurationInNanos);

    /**
     * Enables or disables secondary downloads.
     *
     * @param downloadManagerIsUnblocked the download manager is unblocked
     * @param isCurrentlyFetchingPlaybackContent the flag indicating the download manager
     * is fetching playback content
     * @return the affected download requests
     */
    Collection<DownloadRequest> enableSecondaryDownloads(
            final boolean downloadManagerIsUnblocked,
            final boolean isCurrentlyFetchingPlaybackContent);

    /**
     * Cancels the current requests for auxiliary content.
     * @return A collection of auxiliary requests that can be retried later.
     */
    Collection<DownloadRequest> cancelAuxiliaryDownloadRequests();

    /**
     * Applies or lifts a download restriction on the primary content while in the background.
     * @param shouldBlockPrimaryContent the primary content should be blocked
     */
    void restrictBackgroundDownloads(final boolean shouldBlockPrimaryContent);

    /**
     * Provides bandwidth statistics that are specific to AVOD's use case.
     * @return the bandwidth statistics
     */
    BandwidthStatistics getBandwidthStatistics();

    /**
     * Listener that handles global downloader events.
     */
    interface GlobalEventListener {

        /**
         * Called when the enabled state of secondary downloads changes.
         * @param shouldBlockPrimaryContent Flag indicating if primary content should be blocked.
         * @param canTryAgainLater Flag indicating if you can try again later to download content.
         */
        void onSecondaryDownloadsEnabledStateChange(final boolean shouldBlockPrimaryContent,
                                                    final boolean canTryAgainLater);
    }
}
