/*
 * Defines a single constant, NotAvailable, whose string, identical to its name, getValue returns
 * for NamedEnum.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

public enum Signature implements NamedEnum {
    NotAvailable("NotAvailable")
    ;

    public final String strValue;

    Signature(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
