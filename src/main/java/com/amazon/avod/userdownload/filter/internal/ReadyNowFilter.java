/*
 * Matches a download exactly when the held ReadyNowFacilitator reports it as a ReadyNow download,
 * after rejecting a null download.
 */
package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A {@link UserDownloadFilter} for filtering Ready Now downloads.
 */
public class ReadyNowFilter extends UserDownloadFilter {

    public final ReadyNowFacilitator mReadyNowFacilitator;

    public ReadyNowFilter(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mReadyNowFacilitator = checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        // A null download fails here with a NullPointerException, so the facilitator is never
        // asked about null.
        checkNotNull(userDownload, "userDownload");

        return mReadyNowFacilitator.isReadyNowDownload(userDownload);
    }
}
