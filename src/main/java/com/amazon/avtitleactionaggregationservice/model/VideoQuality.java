package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Video qualities supported by TAAS.
 */
public enum VideoQuality implements NamedEnum {
    /** UHD video */
    UHD("UHD"),
    /** SD video */
    SD("SD"),
    /** HD video */
    HD("HD"),
    /**
     * Declaration order is UHD, SD, HD, so ordinal and compareTo do not rank quality.
     */
    ;

    public final String strValue;

    /**
     * The wire strings are the same as the constant names.
     */
    private VideoQuality(final String value) {this.strValue = value;}

    /**
     * Get enum value of VideoQuality
     *
     * @return String value of enum
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
