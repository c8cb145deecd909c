/*
 * Enumerates why a download item is marked as errored, for reporting. Each cause message is
 * "DownloadMarkAsErrored:" plus the constant's detail, and the event subtype records who triggered
 * the mark: the user, the app, QA, the player SDK or sync.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Defines the possible causes when a download item is marked as errored.
 */
public enum MarkAsErroredCause implements Cause {
    /**
     * This is the only user-triggered cause, reporting "UserMarkAsError"; the automatic causes
     * that follow use AppMarkAsError unless noted otherwise.
     */
    MEDIA_EJECTED("User:MediaEjected", "UserMarkAsError"),
    AUTOMATIC_PURCHASE_CHARGE_FAILURE("Automatic:PurchaseChargeFailure", "AppMarkAsError"),
    APP_MARK_ERRORED_SYNC_WITH_DRM_STORE("Automatic:SyncDrmStatusWithStore", "AppMarkAsError"),
    APP_MARK_ERRORED_LICENSE_LOST("Automatic:LicenseLost", "AppMarkAsError"),
    PRS_RENDER_UNPLAYABLE("Automatic:PRS:RenderUnplayable", "AppMarkAsError"),
    APP_MARK_ERRORED_AV_MARKETPLACE_CHANGED("Automatic:AvMarketplaceChange", "AppMarkAsError"),
    QA_MARK_ERRORED("Other:QA", "QAMarkAsError"),
    MIGRATION_ERROR("Automatic:DownloadMigration", "AppMarkAsError"),
    PLAYER_SDK_ERROR("Automatic:PlayerSdkError", "PlayerSdkMarkAsError"),
    /**
     * Its detail is under CharonSync, but it reports the "AppMarkAsError" subtype, unlike the
     * CharonSync causes below, which report "SyncMarkAsError".
     */
    SYNC_FALLBACK_DISABLE("Automatic:CharonSync:Fallback", "AppMarkAsError"),
    /**
     * From here to the end, every constant uses "SyncMarkAsError" and differs only in the
     * entitlement or availability reason in its detail.
     */
    CUSTOMER_LEFT_PRIME_SUBSCRIPTION("Automatic:CharonSync:CustomerLeftPrimeSubscription", "SyncMarkAsError"),
    CUSTOMER_LOST_RENTAL_ENTITLEMENT("Automatic:CharonSync:CustomerLostRentalEntitlement", "SyncMarkAsError"),
    TITLE_LEFT_PRIME("Automatic:CharonSync:TitleLeftPrime", "SyncMarkAsError"),
    CUSTOMER_LEFT_A4K("Automatic:CharonSync:CustomerLeftA4K", "SyncMarkAsError"),
    TITLE_LEFT_A4K("Automatic:CharonSync:TitleLeftA4K", "SyncMarkAsError"),
    CUSTOMER_LEFT_3P("Automatic:CharonSync:CustomerLeft3p", "SyncMarkAsError"),
    TITLE_LEFT_3P("Automatic:CharonSync:TitleLeft3p", "SyncMarkAsError"),
    TITLE_LEFT_FVOD("Automatic:CharonSync:TitleLeftFvod", "SyncMarkAsError"),
    PURCHASED_TITLE_LEFT_DOWNLOADABILITY_OR_CUSTOMER_WAS_REFUNDED("Automatic:CharonSync:PurchasedTitleLeftDownloadabilityOrCustomerWasRefunded", "SyncMarkAsError"),
    CUSTOMER_LOST_UNKNOWN_ENTITLEMENTS("Automatic:CharonSync:CustomerLostUnknownEntitlements", "SyncMarkAsError"),
    CUSTOMER_OR_TITLE_LEFT_A4K("Automatic:CharonSync:CustomerOrTitleLeftA4K", "SyncMarkAsError"),
    TITLE_DISABLED_ON_DEVICE_BUT_RECORDED_IN_DYNAMO("Automatic:CharonSync:TitleDisabledOnDeviceButRecordedInDynamo","SyncMarkAsError")
    ;

    public final String mCauseMessage;
    public final String mEventSubType;

    private MarkAsErroredCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // For example, TITLE_LEFT_FVOD becomes
        // "DownloadMarkAsErrored:Automatic:CharonSync:TitleLeftFvod"; the null check must precede
        // String.format.
        this.mCauseMessage = String.format(Locale.US, "%s:%s", "DownloadMarkAsErrored", causeMessage);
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
