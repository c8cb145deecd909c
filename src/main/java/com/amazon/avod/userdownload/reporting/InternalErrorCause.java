/*
 * Enumerates internal error conditions met while handling downloads, for reporting. Each
 * constant's detail text is prefixed with "DownloadInternalError:" to form its cause message, and
 * every constant shares the "ErrorCondition" event subtype.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Defines the possible causes when the offline content runs into an internal error.
 */
public enum InternalErrorCause implements Cause {
    ILLEGAL_STATE_TRANSITION("IllegalStateTransition", "ErrorCondition"),
    DUPLICATE_QUEUE_REQUEST("DuplicateQueueRequest", "ErrorCondition"),
    UNEXPECTED_DELETION_PROGRESS("UnexpectedDeletionProgress", "ErrorCondition"),
    UNEXPECTED_DOWNLOAD_PROGRESS("UnexpectedDownloadProgress", "ErrorCondition"),
    SD_CARD_READ_ONLY("SDCardReadOnly", "ErrorCondition")
    ;

    public final String mCauseMessage;
    public final String mEventSubType;

    private InternalErrorCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, SD_CARD_READ_ONLY yields "DownloadInternalError:SDCardReadOnly". The null
        // check above runs first because String.format would otherwise embed "null".
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadInternalError", causeMessage);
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
        // Same value as getCauseMessage.
        return mCauseMessage;
    }
}
