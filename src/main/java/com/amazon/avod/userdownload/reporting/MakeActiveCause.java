/*
 * Enumerates the user, QA and player SDK actions that move a download to the active position, for
 * reporting. Each cause message is "DownloadMakeActive:" plus the constant's detail, and its event
 * subtype groups causes by actor.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Defines the possible causes for a download item being marked as active. Examples of these
 * types of actions include long pressing a download to resume, or using the download link on
 * the detail page.
 */
public enum MakeActiveCause implements Cause {
    /**
     * All user entry points share the "UserMoveToFront" subtype; only the cause message identifies
     * the screen or gesture.
     */
    EPISODE_DOWNLOAD_OPTIONS_LINK_MAKE_ACTIVE("User:EpisodeDownloadOptionsLink:MakeActive", "UserMoveToFront"),
    EPISODE_DOWNLOAD_OPTIONS_LINK_RESUME("User:EpisodeDownloadOptionsLink:Resume", "UserMoveToFront"),
    EPISODE_DETAIL_PAGE_MAKE_ACTIVE("User:EpisodeDetailPage", "UserMoveToFront"),
    DOWNLOAD_LANDING_PAGE_MAKE_ACTIVE("User:DownloadLandingPage", "UserMoveToFront"),
    DOWNLOADS_BASE_MAKE_ACTIVE("User:DownloadsBase", "UserMoveToFront"),
    DETAIL_PAGE_MOVIE_MAKE_ACTIVE("User:MovieDetailPage", "UserMoveToFront"),
    DOWNLOAD_NOTIFICATION_MAKE_ACTIVE("User:DownloadNotification", "UserMoveToFront"),
    LONG_PRESS_MAKE_ACTIVE("User:LongPress:MakeActive", "UserMoveToFront"),
    LONG_PRESS_RESUME("User:LongPress:Resume", "UserMoveToFront"),
    PROGRESSIVE_PLAYBACK("User:ProgressivePlayback", "UserMoveToFront"),
    /**
     * QA and player SDK actions get their own subtypes, so they can be counted apart from user
     * actions.
     */
    QA_MAKE_ACTIVE("Other:QA", "QAMoveToFront"),
    PLAYER_SDK_MAKE_ACTIVE("Other:PlayerSDKMakeActive", "PlayerSDKMoveToFront")
    ;

    public final String mCauseMessage;
    public final String mEventSubType;

    private MakeActiveCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, LONG_PRESS_RESUME becomes "DownloadMakeActive:User:LongPress:Resume"; the
        // null check must run before String.format, which would otherwise write "null".
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadMakeActive", causeMessage);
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
        // Identical to getCauseMessage.
        return mCauseMessage;
    }
}
