package com.amazon.avod.content.urlvending;

import android.net.Uri;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.retry.RetriableCall;

/**
 * Selecting proper content url for AVODMediaPlayer.
 */
public interface ContentUrlSelector {

    /**
     * Gets the current content url to be used <i>at this instant</i>.
     *
     * @return The current content url selected
     */
    ContentUrl getCurrentContentUrl();

    /**
     * Notifies the url selector that resources with the given ContentUrl could not be downloaded.
     *
     * @param contentException      The type of exception that occurred
     * @param contentUrl            Url from which the failure occurred
     * @param retryAttempt          Retry attempt number with current url
     * @param timeToFailMillis      Time of the failure in milliseconds
     * @param isCdnErrorDueToTnf    If the CDN error is due to TNF
     * @param reason                The human-readable reason associated with the failure.
     * @param downloadStatistics    Statistics about the failed download
     * @param downloadType          download type, e.g., fragment or manifest
     *
     * @return The {@link RetriableCall.RetryCode} to signal whether reattempt or fail.
     */
    RetriableCall.RetryCode notifyDownloadFailure(ContentException contentException,
                                                  ContentUrl contentUrl,
                                                  int retryAttempt,
                                                  long timeToFailMillis,
                                                  boolean isCdnErrorDueToTnf,
                                                  String reason,
                                                  DownloadStatistics downloadStatistics,
                                                  DownloadType downloadType);

    /**
     * Notifies the url selector that resources with the given ContentUrl were successfully
     * downloaded.
     *
     * @param statistics Statistics about the successful download
     */
    void notifyDownloadSuccess(DownloadStatistics statistics);

    /**
     * Notifies the url selector on the quality of experience has decreased
     *
     * @param contentUrl                url from which the quality of experience is decreased
     * @param numberOfDegradationInARow number of degradations in a row
     */
    void notifyQoeDecrease(ContentUrl contentUrl, long numberOfDegradationInARow);

    /**
     * Notifies the url selector that a redirection occurred.
     *
     * @param contentUrl  original content url used in url redirection
     * @param newLocation the Location containing the new url
     *
     * @return true if redirection is valid; false if not
     */
    boolean notifyDownloadRedirect(ContentUrl contentUrl, Uri newLocation);

    /**
     * Notify the failure of a manifest retry due the provided exception.
     *
     * @param downloadException exception that caused the failure
     * @param timeToFailMillis time at which the failure occurred
     * @param reason describes why this manifest download failed
     * @param failoverType the current failoverType
     */
    void notifyManifestFailure(ContentException downloadException,
                               long timeToFailMillis,
                               String reason,
                               FailoverType failoverType);

    /**
     * Sets a specific URL switching policy.
     */
    void setContentUrlSwitchingPolicy(ContentUrlSwitchingPolicy contentUrlSwitchingPolicy);

    /**
     * Manually trigger failover by specifying the failoverType and failoverMode.
     *
     * @param mode The {@code FailoverMode} to be manually triggered.
     * @param timeToFailMillis the time trigger the failover.
     */
    void manuallyTriggerFailover(FailoverType failoverType, FailoverMode mode, final long timeToFailMillis);
}
