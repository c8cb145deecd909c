package com.amazon.avod.content.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Not a ContentEventBase, so it carries no content, session type or timestamp.
 */
public class DrmLicenseDownloadEvent {
    /**
     * True if the license was downloaded successfully.
     */
    public final boolean mSuccess;

    /**
     * The response code from the service.
     */
    public int mResponseCode;

    /**
     * True if we are checking the license, and false if we are obtaining the initial
     * download of the license.
     */
    public boolean mIsCaching;

    /**
     * The URL that the license was download from.
     */
    public String mUrl;

    /**
     * The consumptionId associated with the session.
     */
    public String mConsumptionId;

    /**
     * Statistics of the license download.
     */
    public DownloadStatistics mDownloadStatistics;

    /**
     * Constructor
     * @param success - true if the license was downloaded successfully
     * @param downloadStatistics - Statistics of the license download.
     * @param responseCode - The response from the service
     * @param url - The URL the license was being downloaded from.
     * @param isCaching - True if we are checking the license, else false.
     * @param consumptionId - Consumption id attached to the event
     */
    public DrmLicenseDownloadEvent(final boolean success,
                                   @Nonnull final DownloadStatistics downloadStatistics,
                                   final int responseCode,
                                   @Nonnull final String url,
                                   final boolean isCaching,
                                   @Nonnull final String consumptionId) {
        // Only mSuccess is final; the other fields are public and can be reassigned after
        // construction.
        mSuccess = success;
        mDownloadStatistics = checkNotNull(downloadStatistics, "downloadStatistics");
        mResponseCode = responseCode;
        mIsCaching = isCaching;
        // URL and consumption id are stored without a null check, unlike the statistics.
        mUrl = url;
        mConsumptionId = consumptionId;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

}
