/*
 * Enumerates measurement units, each carrying the string returned by getValue; the one constant,
 * percentage, maps to "percentage".
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum Unit
        implements NamedEnum {
    /**
     * %
     */
    percentage("percentage");

    public final String strValue;

    Unit(final String value) {
        this.strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
