/*
 * Defines four order action constants, each keeping the same text in strValue, which getValue
 * returns as its NamedEnum string form.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

public enum OrderAction implements NamedEnum {
    POLL("POLL"),
    ERROR("ERROR"),
    AUTH_AND_POLL("AUTH_AND_POLL"),
    OK("OK")
    ;

    public final String strValue;

    OrderAction(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
