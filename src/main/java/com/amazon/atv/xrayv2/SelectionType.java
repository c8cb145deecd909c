/*
 * Names the two ways a selection can apply. getValue returns the lowercase string, for example
 * EXCLUSIVE gives "exclusive".
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Defining the type of selection to apply.
 */
public enum SelectionType implements NamedEnum {
    EXCLUSIVE("exclusive"),
    INCLUSIVE("inclusive");

    public final String strValue;

    SelectionType(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
