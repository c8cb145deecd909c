/*
 * Lists the reasons an existing download is queued again from the start. Each constant carries a
 * prefixed report message and an event sub-type, and getCauseMessage and toReportableString return
 * the same string.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The causes for queueing an existing download again from the start.
 */
public enum RedownloadCause implements Cause {
    USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD("User:IncompleteReadyNowDownload", "UserRedownload"),
    UNAVAILABLE_DOWNLOAD_QUEUED_TO_NEW_STORAGE_MEDIUM("Automatic:UnavailableDownloadToNewStorage", "AutomaticRedownload"),
    DOWNLOAD_TO_INTERNAL_STORAGE("Automatic:DownloadToInternalStorage", "AutomaticRedownload");

    public final String mCauseMessage;
    public final String mEventSubType;

    private RedownloadCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        // The check comes before the format because String.format would otherwise turn a null into
        // the text "null".
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // Adds the Redownload prefix, so USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD reports
        // "Redownload:User:IncompleteReadyNowDownload". Locale.US keeps the output the same on
        // every device locale.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "Redownload", causeMessage);
        // The sub-type is UserRedownload for the user cause and AutomaticRedownload for the other
        // two.
        this.mEventSubType = Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
    }

    @Nonnull
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Nonnull
    public String getEventSubType() {
        return mEventSubType;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mCauseMessage;
    }
}
