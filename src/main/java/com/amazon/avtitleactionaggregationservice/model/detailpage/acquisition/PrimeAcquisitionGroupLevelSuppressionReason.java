/*
 * Lists the six reasons a group-level Prime acquisition suppression can carry. Each constant's
 * string value is spelled exactly like its name, and getValue returns that string as the NamedEnum
 * value.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Reasons for a group level suppression of a Prime acquisition.
 */
public enum PrimeAcquisitionGroupLevelSuppressionReason implements NamedEnum {
    UNKNOWN_REASON("UNKNOWN_REASON"),
    LIVE_EVENT_ENDED("LIVE_EVENT_ENDED"),
    PAS_FAILURE("PAS_FAILURE"),
    LIVE_EVENT_CANCELLED("LIVE_EVENT_CANCELLED"),
    CHILDREN_PROFILE("CHILDREN_PROFILE"),
    LIVE_EVENT_POSTPONED("LIVE_EVENT_POSTPONED");

    public final String strValue;

    PrimeAcquisitionGroupLevelSuppressionReason(final String str) {
        this.strValue = str;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
