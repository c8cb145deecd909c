/*
 * Decides whether a download is visible: downloads that the held ReadyNowFacilitator does not mark
 * as ReadyNow always pass, while ReadyNow ones pass only in the DOWNLOADED or DELETED state.
 */
package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A {@link UserDownloadFilter} for filtering out un-visible downloads.
 */
public class VisibleDownloadsFilter extends UserDownloadFilter {
    /**
     * Only consulted for ReadyNow downloads: for example, a ReadyNow download in DOWNLOADED
     * passes, while one in any state outside this set is rejected.
     */
    public static final ImmutableSet<UserDownloadState> VISIBLE_READY_NOW_DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.DOWNLOADED, UserDownloadState.DELETED);

    public final ReadyNowFacilitator mReadyNowFacilitator;

    public VisibleDownloadsFilter(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mReadyNowFacilitator = checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    @Override
    public boolean apply(@Nonnull final UserDownload download) {
        checkNotNull(download, "download");

        /* ReadyNow downloads are only visible in the visible ReadyNow states */
        if (mReadyNowFacilitator.isReadyNowDownload(download)) {
            return VISIBLE_READY_NOW_DOWNLOAD_STATES.contains(download.mState);
        }
        // Non-ReadyNow downloads pass in every state, including deletion states.
        return true;
    }
}
