/*
 * Enumerates the automatic reasons the download queue pauses. Each constant carries a cause
 * message prefixed with "DownloadQueuePause:", the shared event subtype "DownloadQueuePause", and
 * the ResumeCause to report when the same condition ends. Callers read mResumeCause to pair a
 * pause with its resume event.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The possible causes for a download to transition into the paused state.
 * Each pause cause has a complementary resume cause that should be reported when
 * a download is made active again.
 */
public enum PauseCause implements Cause {
    /**
     * The third argument is the matching ResumeCause; the constructor rejects null, so every pause
     * has a partner.
     */
    WAN_CONNECTED_PAUSE("Automatic:WANConnected", "DownloadQueuePause", ResumeCause.WAN_CONNECTED_RESUME),
    WIFI_DISCONNECTED_PAUSE("Automatic:WifiDisconnected", "DownloadQueuePause", ResumeCause.WIFI_CONNECTED_RESUME),
    PLAYBACK_STARTED_PAUSE("Automatic:PlaybackStarted", "DownloadQueuePause", ResumeCause.PLAYBACK_FINISHED_RESUME),
    SYNCHRONOUS_DOWNLOAD_DELETION("Automatic:SynchronousDownloadDeletion", "DownloadQueuePause", ResumeCause.SYNCHRONOUS_DOWNLOAD_DELETION),
    SYNCHRONOUS_DOWNLOAD_MIGRATION("Automatic:SynchronousDownloadMigration", "DownloadQueuePause", ResumeCause.SYNCHRONOUS_DOWNLOAD_MIGRATION),
    EXTERNAL_STORAGE_STATE_UNKNOWN("Automatic:ExternalStorageStateUnknown", "DownloadQueuePause", ResumeCause.EXTERNAL_STORAGE_STATE_UNKNOWN),
    MEDIA_SYSTEM_NOT_INITIALIZED("Automatic:MediaSystemNotInitialized", "DownloadQueuePause", ResumeCause.MEDIA_SYSTEM_NOT_INITIALIZED)
    ;

    public final String mCauseMessage;
    public final String mEventSubType;
    /**
     * Public and final; it holds the fixed resume counterpart chosen when the constant was
     * declared.
     */
    public final ResumeCause mResumeCause;

    private PauseCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype, @Nonnull final ResumeCause resumeCause) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, WIFI_DISCONNECTED_PAUSE becomes
        // "DownloadQueuePause:Automatic:WifiDisconnected", using the same prefix as the subtype.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadQueuePause", causeMessage);
        Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
        this.mEventSubType = downloadSubtype;
        // A missing resume cause fails as soon as the enum class loads, not later at resume time.
        Preconditions.checkNotNull(resumeCause, "resumeCause");
        this.mResumeCause = resumeCause;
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
