/*
 * Implements ReadyNowCommunicator with no behaviour. Every method ignores its arguments, starts no
 * work and returns at once; the only values returned are fixed ones.
 */
package com.amazon.avod.readynow;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.reporting.DeletionCause;

import java.util.Map;

/**
 * Does nothing.
 */
public class NoOpReadyNowCommunicator implements ReadyNowCommunicator {
    /**
     * No reference to the reporter is kept, so no download events are ever reported through this
     * class.
     */
    @Override
    public void initialize(
            final UserDownloadEventReporter eventRepoter) {
        // NO-OP
    }

    @Override
    public void reportStatus(final UserDownload userDownload,
                             final ReportState status) {
        // NO-OP
    }

    @Override
    public void delete(final UserDownload userDownload,
                       final DeletionCause cause) {
        // NO-OP
    }

    @Override
    public void reportDownloadCounts(
            final Map<UserDownloadType, Integer> counts, final User user) {
        // NO-OP
    }

    /**
     * Registers nothing, so register and unregister have no effect in either order.
     */
    @Override
    public void registerDeleteBroadcastReceiver() {
        // NO-OP
    }

    @Override
    public void unregisterDeleteBroadcastReceiver() {
        // NO-OP
    }

    @Override
    public void checkForDownloadsRemovedByReadyNow() {
        // NO-OP
    }

    /**
     * Always returns 0 as the last cache update time, whatever calls were made before.
     */
    @Override
    public long getLastCacheUpdateTime() {
        // NO-OP
        return 0;
    }

    @Override
    public void setReadyNowEnabled(
            final boolean enabled) {
        // NO-OP
    }

    /**
     * The callback is never invoked, so code that waits on it gets no result from this class.
     */
    @Override
    public void releaseReadyNowDownloadLicenses(final int idleTime,
                                                final ReleaseLicenseCallback callback) {
        // NO-OP
    }

    /**
     * Reports secondary accounts as unsupported, whether true or false is passed.
     */
    @Override
    public boolean isSecondaryAccountSupported(final boolean isSecondProfileSupported) {
        return false;
    }
}
