package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Represents a key scheme for supporting DRM.
 */
public enum DRMKeyScheme implements NamedEnum {

    /**
     * SINGLE_KEY
     */
    SINGLE_KEY("SINGLE_KEY"),

    /**
     * DUAL_KEY
     */
    DUAL_KEY("DUAL_KEY");

    /**
     * Serialized form of the key scheme, equal to the constant's name.
     */
    public final String strValue;

    DRMKeyScheme(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
