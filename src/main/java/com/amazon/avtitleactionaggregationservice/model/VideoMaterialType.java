package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Video material types supported by TAAS.
 */
public enum VideoMaterialType implements NamedEnum {
    /** Feature video */
    FEATURE("Feature"),
    /** Live video */
    LIVE("LiveStreaming"),
    /**
     * The semicolon closes the constant list. Each new constant needs its own string value.
     */
    ;

    /**
     * This is the wire string, which can differ from the constant name: LIVE is sent as
     * "LiveStreaming".
     */
    public final String strValue;

    private VideoMaterialType(final String value) {
        this.strValue = value;
    }

    /**
     * Get enum value of VideoMaterialType
     * @return String value of enum
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
