package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;

import javax.annotation.Nonnull;

/**
 * Filter that returns if a download is not in any of the deletion states
 */
public class NotInDeletionStatesDownloadsFilter extends UserDownloadFilter {

    @Override
    public boolean apply(@Nonnull final UserDownload download) {
        // Matches every state outside UserDownloadState.DELETION_STATES, so adding a state to that
        // set hides such downloads from this filter.
        return !UserDownloadState.DELETION_STATES.contains(download.mState);
    }
}
