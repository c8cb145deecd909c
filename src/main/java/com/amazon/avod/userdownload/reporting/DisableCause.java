package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Event causes that trigger a disabled download state.
 */
public enum DisableCause implements Cause {
    /**
     * User pressed on a download longPress
     */
    LONG_PRESS_DISABLE("User:LongPress","UserDisable"),

    /**
     * User initiated disable from download link in Episode Download Options sheet
     */
    EPISODE_DOWNLOAD_OPTIONS_LINK_DISABLE("User:EpisodeDownloadOptionsLink","UserDisable"),

    /**
     * User pressed on the disable button on download LandingPage.
     */
    DOWNLOAD_LANDING_PAGE_DOWNLOAD_DISABLE("User:DownloadLandingPageDownload","UserDisable"),

    /**
     * General base case of a user disabling a download
     */
    DOWNLOADS_BASE_DISABLE("User:DownloadsBase","UserDisable"),

    /**
     * User disabled the download of a movie from a detail page
     */
    DETAIL_PAGE_MOVIE_DOWNLOAD_DISABLE("User:DetailPageMovieDownload","UserDisable"),

    /**
     * User disabled a download from episode download button
     */
    EPISODE_DOWNLOAD_BUTTON_DISABLE("User:EpisodeDownloadButton","UserDisable"),

    /**
     * User disabled a download via notification
     */
    DOWNLOAD_NOTIFICATION_DISABLE("User:DownloadNotification","UserDisable"),

    /**
     * QA pause download
     */
    QA_DISABLE("Other:QA","QADisable"),

    /**
     * SDK Disable
     */
    SDK_DISABLE("Other:SDK","SDKDisable"),

    /**
     * PlayerSDK Disable
     */
    PLAYER_SDK_DISABLE("Other:PlayerSDK","PlayerSDKDisable"),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added after the trailing
     * comma without touching other lines.
     */
    ;

    public final String mCauseMessage;
    public final String mEventSubType;

    /**
     * The message gets a fixed prefix. For example, "User:LongPress" becomes
     * "DownloadQueueDisable:User:LongPress". Locale.US keeps the formatting independent of the
     * device locale.
     */
    DisableCause(final String causePrefixedMessage, final String downloadSubtype) {
        Preconditions.checkNotNull(causePrefixedMessage, "causeMessage");
        mCauseMessage = String.format(Locale.US, "DownloadQueueDisable:%s", causePrefixedMessage);
        Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
        // Several causes share a subtype, for example all User causes use "UserDisable", so the
        // subtype alone does not identify the cause.
        mEventSubType = downloadSubtype;
    }

    @Override
    public String getCauseMessage() {
        return this.mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return this.mEventSubType;
    }

    /**
     * The reported string is the full prefixed message, identical to getCauseMessage.
     */
    @Override
    public String toReportableString() {
        return mCauseMessage;
    }
}
