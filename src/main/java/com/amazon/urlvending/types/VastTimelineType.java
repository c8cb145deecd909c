package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Distinguishes ABSOLUTE and RELATIVE VAST timeline types; getValue returns the string declared
 * for each of these two constants.
 */
public enum VastTimelineType implements NamedEnum {
    ABSOLUTE("ABSOLUTE"),
    RELATIVE("RELATIVE");

    public final String strValue;

    VastTimelineType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
