/*
 * Three video quality levels, each carrying the exact string that getValue returns as its
 * NamedEnum value.
 */
package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.NamedEnum;

public enum VideoQuality implements NamedEnum {
    UHD("UHD"),
    SD("SD"),
    HD("HD"),
    ;

    public final String strValue;

    private VideoQuality(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
