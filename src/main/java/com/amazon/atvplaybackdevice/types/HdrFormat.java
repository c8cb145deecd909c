package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * HDR formats.
 */
public enum HdrFormat implements NamedEnum {

    /**
     * Indicates that the resource is encoded in HDR10 HDR format.
     */
    Hdr10("Hdr10"),

    /**
     * Indicates that the resource is encoded in Dolby Vision HDR format.
     */
    DolbyVision("DolbyVision"),

    /**
     * Indicates that the resource does not have any HDR format associated with it.
     */
    None("None");

    /**
     * Serialized form of the HDR format. None is a real value here, distinct from a missing field.
     */
    public final String strValue;

    HdrFormat(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
