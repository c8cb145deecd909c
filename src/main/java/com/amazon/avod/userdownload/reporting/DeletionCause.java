/*
 * Enumerates the reasons offline content can be deleted. Each constant carries a cause message,
 * "DownloadDeletion:" plus its own detail text, and an event subtype that groups related causes.
 * Several constants share a subtype: most user actions, and also CMS and launcher deletions,
 * report "UserDelete", while season actions, QA, SDK, player SDK, automatic and sync deletions use
 * their own. The public fields, the getters and toReportableString from Cause all expose these two
 * values.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Defines the possible causes for deletion of offline content.
 */
public enum DeletionCause implements Cause {
    /**
     * The first argument is the detail text that becomes part of mCauseMessage; the second is
     * stored unchanged as mEventSubType.
     */
    USER_INITIATED_RESTART_WITH_DIFFERENT_QUALITY("User:ChangeQuality", "UserDelete"),
    USER_INITIATED_CANCEL_FROM_NOTIFICATION_TRAY("User:NotificationTrayCancel", "UserDelete"),
    USER_INITIATED_LONG_PRESS_DELETE("User:LongPressDelete", "UserDelete"),
    USER_INITIATED_LONG_PRESS_CANCEL("User:LongPressCancel", "UserDelete"),
    USER_INITIATED_DETAIL_PAGE_DELETE("User:DetailPageDelete", "UserDelete"),
    USER_INITIATED_DETAIL_PAGE_SEASON_DOWNLOAD_CANCEL("User:DetailPageSeasonDownloadCancel", "SeasonUserCancel"),
    USER_INITIATED_DETAIL_PAGE_SEASON_DOWNLOAD_DELETE("User:DetailPageSeasonDownloadDelete", "SeasonUserDelete"),
    USER_INITIATED_DETAIL_PAGE_CANCEL("User:DetailPageCancel", "UserDelete"),
    USER_INITIATED_DOWNLOAD_LANDING_PAGE_DELETE("User:DownloadLandingPageDelete", "UserDelete"),
    USER_INITIATED_DOWNLOADS_LANDING_DELETE("User:DownloadsLandingDelete", "UserDelete"),
    USER_INITIATED_ALL_EXTERNAL("User:AllExternal", "UserDelete"),
    USER_INITIATED_CANCEL_GEO_IP_RESTRICTION("User:GeoIPRestrictionError", "UserDelete"),
    USER_INITIATED_CANCEL_GENERIC_ERROR("User:GenericError", "UserDelete"),
    CMS_INITIATED("Other:CMS", "UserDelete"),
    LAUNCHER_INITIATED("User:Launcher", "UserDelete"),
    QA_DELETE_BY_INTENT("Other:QAIntent", "QADelete"),
    SDK_DELETE("Other:SDKDelete", "SdkDelete"),
    /**
     * Cancel and delete variants share one subtype, so only the cause message tells SDK_CANCEL
     * from SDK_DELETE, and PLAYER_SDK_CANCEL from PLAYER_SDK_DELETE.
     */
    SDK_CANCEL("Other:SDKCancel", "SdkDelete"),
    PLAYER_SDK_DELETE("Other:PlayerSDKDelete", "PlayerSDKDelete"),
    PLAYER_SDK_CANCEL("Other:PlayerSDKCancel", "PlayerSDKDelete"),

    // Automatic causes
    AUTOMATIC_MARKETPLACE_CHANGE("Automatic:MarketplaceChange", "AppDelete"),
    AUTOMATIC_ORPHANED_USER("Automatic:OrphanedUser", "AppDelete"),
    AUTOMATIC_ORPHANED_FILE("Automatic:OrphanedFile", "AppDelete"),
    AUTOMATIC_INSUFFICIENT_SPACE("Automatic:InsufficientSpace", "AppDelete"),
    AUTOMATIC_FILE_DELETED("Automatic:FileDeleted", "AppDelete"),
    AUTOMATIC_RELEASE_LICENSE("Automatic:ReleaseLicense", "AppDelete"),
    PRS_DELETE("Automatic:DeletedByPRS", "AppDelete"),
    /**
     * Its message is in the Automatic group, but it reports the PlayerSDKDelete subtype rather
     * than AppDelete.
     */
    PLAYER_SDK_DIAL_DOWN("Automatic:PlayerSdkDialDown", "PlayerSDKDelete"),

    // Charon requested causes
    SYNC_FALLBACK_DELETE("CharonSync:Fallback", "SyncDelete"),
    AUTO_DOWNLOADS_DELETION("CharonSync:AutoDownloads", "SyncDelete"),

    // ACEMS deletion causes
    ACEMS_DATA_DELETION("CharonSync:ACEMSData", "SyncDelete");


    /**
     * These fields are public and final, so callers can read them directly; they hold the same
     * values the getters return.
     */
    public final String mCauseMessage;
    public final String mEventSubType;

    private DeletionCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        // The check must come before String.format, because format would otherwise embed the text
        // "null" instead of failing.
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, SDK_DELETE gets "DownloadDeletion:Other:SDKDelete".
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadDeletion", causeMessage);
        Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
        this.mEventSubType = downloadSubtype;
    }

    @Nonnull
    public String getCauseMessage() {
        return this.mCauseMessage;
    }

    @Nonnull
    public String getEventSubType() {
        return this.mEventSubType;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Returns the same string as getCauseMessage, so both reporting paths see identical text.
        return mCauseMessage;
    }
}
