/*
 * Lists the time zone labels a schedule time can carry. Each constant stores its label string and
 * returns it through getValue for NamedEnum.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.util.json.NamedEnum;

/**
 * TimeZone of the available schedule time for the program.
 */
public enum TimeZone implements NamedEnum {
    PST("PST"),
    CST("CST"),
    UTC("UTC"),
    EST("EST"),
    JST("JST"),
    CEST("CEST"),
    GMT("GMT"),
    MST("MST");

    public final String strValue;

    private TimeZone (final String value) {
        this.strValue = value;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
