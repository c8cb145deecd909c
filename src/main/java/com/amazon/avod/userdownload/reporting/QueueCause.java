/*
 * Enumerates who added a download to the queue, for reporting. Each cause message is
 * "DownloadQueue:" plus the constant's detail, and each constant has its own event subtype.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Represents the possible causes for a download being added to a queue.
 */
public enum QueueCause implements Cause {
    SEASON_USER_QUEUE("User:Season", "SeasonUserQueue"),
    /**
     * This produces "DownloadQueue:User"; season queuing is kept apart as
     * "DownloadQueue:User:Season" with the "SeasonUserQueue" subtype.
     */
    USER_QUEUE("User", "UserQueue"),
    SYNC_QUEUE("Sync:AutoDownloads", "SyncQueue"),
    SDK_QUEUE("Other:SDK", "SdkQueue"),
    QA_QUEUE("Other:QA", "QAQueue");

    public final String mCauseMessage;
    public final String mEventSubType;

    private QueueCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // The null check above runs first, because String.format would otherwise write "null" into
        // the message.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadQueue", causeMessage);
        Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
        this.mEventSubType = downloadSubtype;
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
