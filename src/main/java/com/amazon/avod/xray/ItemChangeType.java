/*
 * Lists item change kinds, and each constant keeps the string name that getValue returns.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

public enum ItemChangeType implements NamedEnum {
    ADD_ITEM("AddItem"), REMOVE_ITEM("RemoveItem");

    public final String strValue;
    ItemChangeType(final String strValue){
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
