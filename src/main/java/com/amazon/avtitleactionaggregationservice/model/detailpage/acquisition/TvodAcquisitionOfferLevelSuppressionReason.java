package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

/** Type of reasons a TVOD acquisition can be suppressed on a per-offer level. */
public enum TvodAcquisitionOfferLevelSuppressionReason implements NamedEnum {
    /**
     * Each string below matches its constant's name.
     */
    UNKNOWN_REASON("UNKNOWN_REASON"),

    LIVE_EVENT_TRANSACTION_RESTRICTED("LIVE_EVENT_TRANSACTION_RESTRICTED"),

    LIVE_EVENT_ENDED("LIVE_EVENT_ENDED"),

    LIVE_EVENT_TRANSACTION_WINDOW_FAILURE("LIVE_EVENT_TRANSACTION_WINDOW_FAILURE"),

    LIVE_EVENT_CANCELLED("LIVE_EVENT_CANCELLED"),

    LIVE_EVENT_POSTPONED("LIVE_EVENT_POSTPONED");

    /** Private constructor; values have string representations. */
    TvodAcquisitionOfferLevelSuppressionReason(final String strVal) {
        this.strValue = strVal;
    }

    /** String representation of the offer level suppression reasons. */
    public final String strValue;

    /** {@inheritDoc} */
    @Override
    public String getValue() {
        // Returns strValue, which is set apart from the constant's name. Renaming a constant does
        // not change this string.
        return this.strValue;
    }
}
