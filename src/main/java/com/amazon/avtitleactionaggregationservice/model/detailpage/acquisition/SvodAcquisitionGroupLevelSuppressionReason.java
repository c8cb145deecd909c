/*
 * Names the reasons a group-level suppression can carry. Each constant stores the exact string
 * that getValue returns for the NamedEnum contract, and here every string spells its own
 * constant's name.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

public enum SvodAcquisitionGroupLevelSuppressionReason implements NamedEnum {
    SUBSCRIPTION_OWNED("SUBSCRIPTION_OWNED"),
    UNKNOWN_REASON("UNKNOWN_REASON"),
    LOCATION_OUT_OF_REGULATORY_TERRITORY("LOCATION_OUT_OF_REGULATORY_TERRITORY"),
    DAI_NOT_SUPPORTED("DAI_NOT_SUPPORTED"),
    LIVE_EVENT_ENDED("LIVE_EVENT_ENDED"),
    PAS_FAILURE("PAS_FAILURE"),
    LIVE_EVENT_CANCELLED("LIVE_EVENT_CANCELLED"),
    OFFER_NOT_SUPPORTED_BY_EMP("OFFER_NOT_SUPPORTED_BY_EMP"),
    CHILDREN_PROFILE("CHILDREN_PROFILE"),
    LIVE_EVENT_POSTPONED("LIVE_EVENT_POSTPONED");

    /**
     * getValue returns this string rather than name(), so a constant can be renamed in Java while
     * its string stays the same.
     */
    public final String strValue;

    SvodAcquisitionGroupLevelSuppressionReason(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
