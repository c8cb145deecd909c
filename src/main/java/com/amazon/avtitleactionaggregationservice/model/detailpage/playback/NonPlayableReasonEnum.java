/*
 * Lists the fixed set of non-playability reasons. Each constant carries a string that getValue
 * exposes through the NamedEnum interface. In every constant shown, that string is identical to
 * the constant's name.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The NonPlayable reason enum.
 */
public enum NonPlayableReasonEnum implements NamedEnum {
    UNKNOWN_REASON("UNKNOWN_REASON"),
    FEATURE_NOT_SUPPORTED_BY_CLIENT("FEATURE_NOT_SUPPORTED_BY_CLIENT"),
    DEVICE_RESTRICTED("DEVICE_RESTRICTED"),
    NOT_STREAMABLE("NOT_STREAMABLE"),
    LIVE_EVENT_IN_FUTURE("LIVE_EVENT_IN_FUTURE"),
    NO_ENTITLEMENT("NO_ENTITLEMENT"),
    LIVE_EVENT_CANCELLED("LIVE_EVENT_CANCELLED"),
    LINEAR_DATA_NOT_SUPPORTED("LINEAR_DATA_NOT_SUPPORTED"),
    VIDEO_DEFINITION_NOT_ALLOWED("VIDEO_DEFINITION_NOT_ALLOWED"),
    LIVE_EVENT_POSTPONED("LIVE_EVENT_POSTPONED"),
    TNF_REPLAY_NOT_ELIGIBLE("TNF_REPLAY_NOT_ELIGIBLE"),
    CHILD_PROFILE_AD_SUPPRESSION("CHILD_PROFILE_AD_SUPPRESSION"),
    LIVE_EVENT_EVENT_BLACKOUT("LIVE_EVENT_EVENT_BLACKOUT"),
    LOCATION_SERVICES_REQUIRED("LOCATION_SERVICES_REQUIRED"),
    DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME("DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME"),
    LIVE_EVENT_PARTICIPANT_BLACKOUT("LIVE_EVENT_PARTICIPANT_BLACKOUT"),
    LIVE_EVENT_ENDED("LIVE_EVENT_ENDED"),
    GEO_POLICY_REJECTION("GEO_POLICY_REJECTION"),
    DEVICE_LIMIT_REACHED("DEVICE_LIMIT_REACHED"),
    LIVE_EVENT_SUSPENDED("LIVE_EVENT_SUSPENDED");

    /**
     * The string form of this constant. It is kept separate from name(), so renaming a constant
     * does not change this string unless the constructor argument is changed as well.
     */
    public final String strValue;

    NonPlayableReasonEnum(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Implements NamedEnum by returning strValue, for example "GEO_POLICY_REJECTION" for
     * GEO_POLICY_REJECTION.
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
