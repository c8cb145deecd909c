/*
 * Defines two constants, IN_APP and OUT_OF_BAND, each holding an identical string that getValue
 * hands back through the NamedEnum contract.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

public enum MFAActionHandler implements NamedEnum {
    IN_APP("IN_APP"),
    OUT_OF_BAND("OUT_OF_BAND")
    ;

    public final String strValue;

    MFAActionHandler(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
