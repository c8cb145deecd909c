/*
 * Lists the two kinds of time, each paired with the string that getValue returns through
 * NamedEnum.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum TimeType implements NamedEnum {
    ABSOLUTE_UTC("AbsoluteUtc"),
    ABSOLUTE_PLAYBACK("AbsolutePlayback");
    
    public final String strValue;

    private TimeType(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
