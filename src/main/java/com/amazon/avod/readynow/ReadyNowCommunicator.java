package com.amazon.avod.readynow;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.reporting.DeletionCause;

import java.util.Map;

/**
 * Reports download status to Ready Now.
 */
public interface ReadyNowCommunicator {
    /**
     * Initialize the communicator.
     *
     * @param  eventReporter  Report download event.
     */
    void initialize(UserDownloadEventReporter eventReporter);

    /**
     * Allow ready now to do download related work with this data set.
     *
     * @param  userDownload  Data set.
     * @param  reportState   Reporting state.
     */
    void reportStatus(UserDownload userDownload, ReportState reportState);

    /**
     * Deletes the given download.
     *
     * @param  userDownload   Download to delete.
     * @param  deletionCause  Reason for the deletion.
     */
    void delete(UserDownload userDownload, DeletionCause deletionCause);

    /**
     * @param counts Map containing each download type and the respective number of downloads
     */
    void reportDownloadCounts(final Map<UserDownloadType, Integer> counts, final User user);

    /**
     * Pair each register with unregisterDeleteBroadcastReceiver so the Android receiver is not
     * left registered.
     */
    void registerDeleteBroadcastReceiver();

    void unregisterDeleteBroadcastReceiver();

    void checkForDownloadsRemovedByReadyNow();

    /**
     * The no-op implementation returns 0, so callers should treat 0 as no update recorded.
     */
    long getLastCacheUpdateTime();

    void setReadyNowEnabled(boolean readyNowEnabled);

    /**
     * ReleaseLicenseCallback declares no methods, so how completion is signalled is left to
     * implementations.
     */
    void releaseReadyNowDownloadLicenses(final int idleTime, final ReleaseLicenseCallback callback);

    boolean isSecondaryAccountSupported(boolean profileDownloadsEnabled);
}
