/*
 * Lists why a title's download rights were released. Each constant holds a report message with the
 * RightsReleased prefix and a sub-type, and toReportableString returns that message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The causes for releasing the download rights of a title.
 */
public enum RightsOperationCause implements Cause {
    RIGHTS_RELEASED_DOWNLOAD_DELETED("DownloadDeletion", "RightsReleased"),
    /**
     * Both constants use RightsReleased as the sub-type, so they differ only in their messages.
     */
    RIGHTS_RELEASED_PRS_DIRECTIVE("PrsDirective", "RightsReleased");

    public final String mCauseMessage;
    public final String mEventSubType;

    private RightsOperationCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, RIGHTS_RELEASED_PRS_DIRECTIVE becomes "RightsReleased:PrsDirective", built
        // with Locale.US so the text does not depend on the device.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "RightsReleased", causeMessage);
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
