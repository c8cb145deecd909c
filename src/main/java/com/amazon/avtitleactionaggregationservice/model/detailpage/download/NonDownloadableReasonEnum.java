/*
 * Enumerates the reasons a title can be reported as not downloadable, as a NamedEnum whose string
 * value is set through the constructor. For every constant listed, that string equals the
 * constant's own name, so getValue() and name() give the same text. A new constant needs the same
 * pairing to keep that true.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

import com.amazon.avod.util.json.NamedEnum;

public enum NonDownloadableReasonEnum implements NamedEnum {
    UNKNOWN_REASON ("UNKNOWN_REASON"),
    FEATURE_NOT_SUPPORTED_BY_CLIENT ("FEATURE_NOT_SUPPORTED_BY_CLIENT"),
    NOT_STREAMABLE ("NOT_STREAMABLE"),
    LIVE_EVENT_IN_FUTURE ("LIVE_EVENT_IN_FUTURE"),
    NO_ENTITLEMENT ("NO_ENTITLEMENT"),
    LIVE_EVENT_CANCELLED ("LIVE_EVENT_CANCELLED"),
    DOWNLOAD_NOT_ALLOWED_BY_CONTRACT ("DOWNLOAD_NOT_ALLOWED_BY_CONTRACT"),
    VIDEO_DEFINITION_NOT_ALLOWED ("VIDEO_DEFINITION_NOT_ALLOWED"),
    IDENTIFIER_NOT_FOUND ("IDENTIFIER_NOT_FOUND"),
    LIVE_EVENT_POSTPONED ("LIVE_EVENT_POSTPONED"),
    LIVE_EVENT_EVENT_BLACKOUT ("LIVE_EVENT_EVENT_BLACKOUT"),
    LOCATION_SERVICES_REQUIRED ("LOCATION_SERVICES_REQUIRED"),
    DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME ("DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME"),
    LIVE_EVENT_PARTICIPANT_BLACKOUT ("LIVE_EVENT_PARTICIPANT_BLACKOUT"),
    LIVE_EVENT_ENDED ("LIVE_EVENT_ENDED"),
    GEO_POLICY_REJECTION ("GEO_POLICY_REJECTION"),
    TERMS_AND_CONDITIONS_NOT_ACCEPTED ("TERMS_AND_CONDITIONS_NOT_ACCEPTED"),
    DOWNLOAD_LIMIT_EXCEEDED ("DOWNLOAD_LIMIT_EXCEEDED"),
    DEVICE_LIMIT_REACHED ("DEVICE_LIMIT_REACHED"),
    LIVE_EVENT_SUSPENDED ("LIVE_EVENT_SUSPENDED"),
    ;

    /**
     * Public and final, so callers can read the string directly instead of calling getValue().
     */
    public final String strValue;

    NonDownloadableReasonEnum(final String aStrValue) {
        strValue = aStrValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
