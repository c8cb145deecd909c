/*
 * Lists the three material kinds an asset can have; each constant stores a string equal to its own
 * name, which getValue returns for NamedEnum.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum AssetMaterialType implements NamedEnum {
    FEATURE("FEATURE"),
    TRAILER("TRAILER"),
    VALUE_ADDED("VALUE_ADDED");
    
    public final String strValue;

    AssetMaterialType(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
