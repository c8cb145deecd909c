/*
 * Lists the reasons a sync can delete a title or mark it as errored. Each constant pairs a
 * reported string with a deletion or mark-as-errored cause in its declaration. Metric code reads
 * the string through toReportableString. For every constant but one, that string matches the
 * upper-case constant name.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;

/**
 * Reasons for why a title is deleted from the user's device or marked as Errored
 * during sync operation.
 */
public enum SyncActionReason implements MetricParameter {
    /**
     * The first two constants pair with deletion causes; the rest, up to UNKNOWN, pair with
     * mark-as-errored causes.
     */
    ACEMS_DATA_DELETION("ACEMS_DATA_DELETION", DeletionCause.ACEMS_DATA_DELETION),
    AUTO_DOWNLOADS_DELETION("AUTO_DOWNLOADS_DELETION", DeletionCause.AUTO_DOWNLOADS_DELETION),
    CUSTOMER_LEFT_PRIME_SUBSCRIPTION("CUSTOMER_LEFT_PRIME_SUBSCRIPTION",
            MarkAsErroredCause.CUSTOMER_LEFT_PRIME_SUBSCRIPTION),
    CUSTOMER_LOST_RENTAL_ENTITLEMENT("CUSTOMER_LOST_RENTAL_ENTITLEMENT",
            MarkAsErroredCause.CUSTOMER_LOST_RENTAL_ENTITLEMENT),
    TITLE_LEFT_PRIME("TITLE_LEFT_PRIME", MarkAsErroredCause.TITLE_LEFT_PRIME),
    CUSTOMER_LEFT_A4K("CUSTOMER_LEFT_A4K", MarkAsErroredCause.CUSTOMER_LEFT_A4K),
    TITLE_LEFT_A4K("TITLE_LEFT_A4K", MarkAsErroredCause.TITLE_LEFT_A4K),
    CUSTOMER_LEFT_3P("CUSTOMER_LEFT_3P", MarkAsErroredCause.CUSTOMER_LEFT_3P),
    TITLE_LEFT_3P("TITLE_LEFT_3P", MarkAsErroredCause.TITLE_LEFT_3P),
    TITLE_LEFT_FVOD("TITLE_LEFT_FVOD", MarkAsErroredCause.TITLE_LEFT_FVOD),
    PURCHASED_TITLE_LEFT_DOWNLOADABILITY_OR_CUSTOMER_WAS_REFUNDED(
            "PURCHASED_TITLE_LEFT_DOWNLOADABILITY_OR_CUSTOMER_WAS_REFUNDED",
                    MarkAsErroredCause.PURCHASED_TITLE_LEFT_DOWNLOADABILITY_OR_CUSTOMER_WAS_REFUNDED),
    CUSTOMER_LOST_UNKNOWN_ENTITLEMENTS("CUSTOMER_LOST_UNKNOWN_ENTITLEMENTS",
            MarkAsErroredCause.CUSTOMER_LOST_UNKNOWN_ENTITLEMENTS),
    CUSTOMER_OR_TITLE_LEFT_A4K("CUSTOMER_OR_TITLE_LEFT_A4K", MarkAsErroredCause.CUSTOMER_OR_TITLE_LEFT_A4K),
    /**
     * Metrics see the upper-case TITLE_DISABLED_ON_DEVICE_BUT_RECORDED_IN_DYNAMO, while code
     * refers to this constant by its mixed-case name.
     */
    TitleDisabledOnDeviceButRecordedInDynamo("TITLE_DISABLED_ON_DEVICE_BUT_RECORDED_IN_DYNAMO",
            MarkAsErroredCause.TITLE_DISABLED_ON_DEVICE_BUT_RECORDED_IN_DYNAMO),
    /**
     * UNKNOWN is the only constant declared with a null cause.
     */
    UNKNOWN("UNKNOWN", null);

    /**
     * Public final string, fixed per constant when the enum loads and returned verbatim by
     * toReportableString.
     */
    public final String mReason;
    private SyncActionReason(final String reason, final Cause cause) {
        mReason = reason;
    }

    @Override
    public String toReportableString() {
        return mReason;
    }
}
