/*
 * Lists three limitation states, each paired with a wire string, identical to its constant name,
 * that getValue returns.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum LimitationStatus implements NamedEnum {
    ALMOSTBREACHED("ALMOSTBREACHED"),
    NOTBREACHED("NOTBREACHED"),
    BREACHED("BREACHED");
    
    public final String strValue;

    private LimitationStatus(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
