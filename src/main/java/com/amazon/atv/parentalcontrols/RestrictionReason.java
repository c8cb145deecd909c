package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Restriction reason codes.
 */
public enum RestrictionReason implements NamedEnum {
    /**
     * Time restricted Rating
     */
    TIME_RESTRICTED_RATING("timeRestrictedRating"),
    /**
     * Rating
     */
    RATING("rating"),
    /**
     * Internal failure
     */
    INTERNAL_FAILURE("internalFailure"),
    /**
     * ChildProfile
     */
    CHILD_PROFILE("childProfile"),
    /**
     * Age restricted Rating
     */
    AGE_RESTRICTED_RATING("ageRestrictedRating"),
    /**
     * Purchase Pin enabled
     */
    PURCHASE_PIN_ENABLED("purchasePinEnabled"),
    /**
     * Adult
     */
    ADULT("adult");
    
    /**
     * Wire string for this reason. Renaming a constant is harmless, but this string must match the
     * wire value exactly.
     */
    public final String strValue;
    
    private RestrictionReason (final String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
}
