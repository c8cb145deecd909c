package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;

/**
 * TitleRestrictionType describes how an asset is restricted
 */
public enum TitleRestrictionType implements NamedEnum {

    /**
     * The content is not supported.
     */
    CONTENT_NOT_SUPPORTED("contentNotSupported"),

    /**
     * A PIN has to be set up first.
     */
    PIN_SETUP_REQUIRED("pinSetupRequired"),

    /**
     * The content is restricted.
     */
    CONTENT_RESTRICTED("contentRestricted"),

    /**
     * A PIN is required.
     */
    PIN_REQUIRED("pinRequired"),

    /**
     * Age verification is required.
     */
    AGE_VERIFICATION_REQUIRED("ageVerificationRequired");

    /**
     * The JSON string form, returned by getValue. It differs from the constant's name(); for
     * example, PIN_REQUIRED is "pinRequired".
     */
    public final String strValue;

    TitleRestrictionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
