/*
 * Lists the reasons a download that ended in error is retried. Each constant pairs a message with
 * the Retry prefix and an event sub-type, and toReportableString returns the message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The causes for retrying a download that ended in error.
 */
public enum RetryCause implements Cause {
    NO_AVAILABLE_DOWNLOAD_RIGHTS_FOLLOWING_LICENSE_RELEASE("Automatic:NoDownloadRightsAfterLicenseRelease", "AutomaticRetry"),
    /**
     * Unlike the automatic cause, this one reports under the SdkRetry sub-type.
     */
    PLAYBACK_SDK_RETRY_INTERNAL("Other:PlaybackSDK", "SdkRetry");

    public final String mCauseMessage;
    public final String mEventSubType;

    private RetryCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, PLAYBACK_SDK_RETRY_INTERNAL becomes "Retry:Other:PlaybackSDK".
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "Retry", causeMessage);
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
