/*
 * Lists the reasons a paused download queue becomes active again. Each constant keeps a message
 * with the DownloadQueueResume prefix and an event sub-type for reporting, and toReportableString
 * returns the message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The causes for a paused download queue to become active again; each is the complement of a {@link PauseCause}.
 */
public enum ResumeCause implements Cause {
    WAN_CONNECTED_RESUME("Automatic:WANDisconnected", "DownloadQueueResume"),
    WIFI_CONNECTED_RESUME("Automatic:WifiConnected", "DownloadQueueResume"),
    PLAYBACK_FINISHED_RESUME("Automatic:PlaybackFinished", "DownloadQueueResume"),
    SYNCHRONOUS_DOWNLOAD_DELETION("Automatic:SynchronousDownloadDeletion", "DownloadQueueResume"),
    SYNCHRONOUS_DOWNLOAD_MIGRATION("Automatic:SynchronousDownloadMigration", "DownloadQueueResume"),
    EXTERNAL_STORAGE_STATE_UNKNOWN("Automatic:ExternalStorageStateKnown", "DownloadQueueResume"),
    MEDIA_SYSTEM_NOT_INITIALIZED("Automatic:MediaSystemInitialized", "DownloadQueueResume");

    public final String mCauseMessage;
    /**
     * Every constant passes DownloadQueueResume, so the sub-type is always the same as the message
     * prefix.
     */
    public final String mEventSubType;

    private ResumeCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        // The null check runs before formatting so that a missing cause fails here instead of
        // being reported as "null".
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, PLAYBACK_FINISHED_RESUME becomes
        // "DownloadQueueResume:Automatic:PlaybackFinished". Locale.US keeps the formatting
        // independent of the device locale.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadQueueResume", causeMessage);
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
