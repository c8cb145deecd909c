/*
 * Names two kinds of item change, adding and removing, each paired with a string that getValue
 * returns through NamedEnum.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum ItemChangeType implements NamedEnum {

    ADD_ITEM("AddItem"),
    REMOVE_ITEM("RemoveItem"),
    ;

    public final String strValue;

    private ItemChangeType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
