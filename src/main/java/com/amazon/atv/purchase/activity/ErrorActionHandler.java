/*
 * Defines four error-handling action constants, each tied to an identical string that getValue
 * returns through NamedEnum, so a constant's name and its string form always match.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

public enum ErrorActionHandler implements NamedEnum {
    MSG("MSG"),
    ADD_PAYMENT_INSTRUMENT("ADD_PAYMENT_INSTRUMENT"),
    SELECT_PAYMENT_INSTRUMENT("SELECT_PAYMENT_INSTRUMENT"),
    CHANGE_PAYMENT_INSTRUMENT("CHANGE_PAYMENT_INSTRUMENT")
    ;

    public final String strValue;

    ErrorActionHandler(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
