/*
 * Lists the reasons an item can be reported as not consumable, with UNKNOWN among them as a
 * catch-all constant. Each constant stores a string equal to its own name, and getValue returns it
 * for NamedEnum.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum NotConsumableReasonType implements NamedEnum {
    FEATURE_NOT_SUPPORTED_BY_CLIENT("FEATURE_NOT_SUPPORTED_BY_CLIENT"),
    DEVICE_RESTRICTED("DEVICE_RESTRICTED"),
    CHILD_PROFILE_AD_SUPPRESSION("CHILD_PROFILE_AD_SUPPRESSION"),
    NOT_STREAMABLE("NOT_STREAMABLE"),
    NO_ENTITLEMENTS("NO_ENTITLEMENTS"),
    DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME("DEVICE_NOT_AUTHORIZED_FOR_LOWER_TIER_PRIME"),
    GEO_POLICY_REJECTION("GEO_POLICY_REJECTION"),
    TERMS_AND_CONDITIONS_NOT_ACCEPTED("TERMS_AND_CONDITIONS_NOT_ACCEPTED"),
    VIDEO_DEFINITION_NOT_ALLOWED("VIDEO_DEFINITION_NOT_ALLOWED"),
    UNKNOWN("UNKNOWN"),
    DOWNLOAD_LIMIT_EXCEEDED("DOWNLOAD_LIMIT_EXCEEDED");
    
    /**
     * Public and final, so callers may read strValue directly; it always holds the same string
     * getValue returns.
     */
    public final String strValue;

    NotConsumableReasonType(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
