/*
 * Defines two status constants, SUCCESS and ERROR, each storing its own name as strValue for
 * getValue to return.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;

public enum StatusCode implements NamedEnum {
    SUCCESS("SUCCESS"),
    ERROR("ERROR")
    ;

    public final String strValue;

    StatusCode(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
