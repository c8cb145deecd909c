package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Represents the bitrate adaptation capability supported on the device.
 */
public enum BitrateAdaptation implements NamedEnum {

    /**
     * Client supports constant bitrate.
     */
    CBR("CBR"),

    /**
     * Client supports constrained variable bitrate.
     */
    CVBR("CVBR");

    /**
     * Serialized form of the constant. Renaming the constant leaves this string, and so the wire
     * format, unchanged.
     */
    public final String strValue;

    BitrateAdaptation(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
