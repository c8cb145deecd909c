/*
 * Enumerates why a license was acquired, refreshed or removed, for reporting. Each cause message
 * is "DownloadLicenseOperation:" plus the constant's detail text, paired with an event subtype.
 * All removal causes share the "AppLicenseRemoved" subtype, while sync and player causes have
 * distinct subtypes.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Defines the operations that can be taken for a license that would cause either an acquisition
 * or a removal.
 */
public enum LicenseOperationCause implements Cause {

    // License removal causes.
    LICENSE_REMOVED_DOWNLOAD_DELETED("AppLicenseRemoved:DownloadDeletion", "AppLicenseRemoved"),
    /**
     * Removal causes differ only in the detail after "AppLicenseRemoved:"; their subtype is
     * identical.
     */
    LICENSE_REMOVED_PRS_DIRECTIVE("AppLicenseRemoved:PrsDirective", "AppLicenseRemoved"),
    LICENSE_REMOVED_NO_SERVER_ENTITLEMENTS("AppLicenseRemoved:NoServerEntitlements", "AppLicenseRemoved"),
    LICENSE_REMOVED_MISSING_DRM_RECORD("AppLicenseRemoved:MissingDrmRecord", "AppLicenseRemoved"),
    LICENSE_REMOVED_AV_MARKETPLACE_CHANGE("AppLicenseRemoved:AvMarketplaceChange", "AppLicenseRemoved"),

    // Other license operation causes.
    AUTOMATIC_SYNC_REFRESH_EXPIRABLE_LICENSE("AutomaticSync:LicenseAcquired:Refresh", "SyncServiceLicenseRefresh"),
    AUTOMATIC_SYNC_ACQUIRE_MISSING_LICENSE("AutomaticSync:LicenseAcquired:Missing", "SyncServiceAcquiredMissingLicense"),
    AUTOMATIC_LICENSE_SYNC_ACTION("AutomaticSync:LicenseSyncAction", "SyncWithDrmStore"),
    /**
     * AUTOMATIC_LICENSE_SYNC_ACTION, AUTOMATIC_OFFLINE_VALIDATOR and PLAYER_LICENSE_ERROR share
     * the "SyncWithDrmStore" subtype and differ only by message.
     */
    AUTOMATIC_OFFLINE_VALIDATOR("AutomaticSync:OfflineValidator", "SyncWithDrmStore"),
    PLAYER_LICENSE_ERROR("Player:LicenseError", "SyncWithDrmStore"),
    PLAYER_SDK_REFRESH_LICENSE("PlayerSDK:RefreshLicense", "PlayerSDKRefreshLicense"),
    /**
     * This constant and the next reuse the detail "PlayerSDK:RefreshLicense", so the three
     * PlayerSDK causes produce identical cause messages and only their subtypes tell them apart.
     */
    PLAYER_SDK_SYNC_LICENSE("PlayerSDK:RefreshLicense", "PlayerSDKSyncLicense"),
    PLAYER_SDK_RELEASE_LICENSE("PlayerSDK:RefreshLicense", "PlayerSDKReleaseLicense");

    public final String mCauseMessage;
    public final String mEventSubType;

    private LicenseOperationCause(@Nonnull final String causeMessage, @Nonnull final String downloadLicenseOperation) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, AUTOMATIC_SYNC_ACQUIRE_MISSING_LICENSE becomes
        // "DownloadLicenseOperation:AutomaticSync:LicenseAcquired:Missing"; the null check above
        // must precede String.format.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadLicenseOperation", causeMessage);
        Preconditions.checkNotNull(downloadLicenseOperation, "downloadSubtype");
        this.mEventSubType = downloadLicenseOperation;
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
        // Returns the same string as getCauseMessage.
        return mCauseMessage;
    }
}
