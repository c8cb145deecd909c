/*
 * Lists the reasons a consumption can be reported as not playable. Each constant carries a string,
 * identical to its own name, which getValue returns to satisfy the NamedEnum contract used for
 * JSON naming.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Possible non-playable reason codes for a given consumption.
 */
public enum NonPlayableConsumptionReasonCode implements NamedEnum {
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
    LIVE_EVENT_PARTICIPANT_BLACKOUT("LIVE_EVENT_PARTICIPANT_BLACKOUT"),
    LIVE_EVENT_ENDED("LIVE_EVENT_ENDED"),
    GEO_POLICY_REJECTION("GEO_POLICY_REJECTION"),
    LIVE_EVENT_SUSPENDED("LIVE_EVENT_SUSPENDED");

    /**
     * Wire string for the constant; public and final, so callers may read it directly instead of
     * calling getValue.
     */
    public final String strValue;

    NonPlayableConsumptionReasonCode(final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        // Returns the stored string rather than name(), so serialized values stay fixed even if a
        // constant is renamed.
        return strValue;
    }
}
