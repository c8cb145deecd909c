package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Codecs
 */
public enum Codec implements NamedEnum {

    /**
     * Indicates the h265 codec
     */
    H265("H265"),

    /**
     * Indicates the h264 codec
     */
    H264("H264"),

    /**
     * Indicates the av1 codec
     */
    AV1("AV1");

    /**
     * String used for the codec on the wire. getValue returns it exactly, keeping case.
     */
    public final String strValue;

    Codec(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
