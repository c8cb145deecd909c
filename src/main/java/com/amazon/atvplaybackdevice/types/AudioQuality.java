package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The quality of the audio resource.
 */
public enum AudioQuality implements NamedEnum {

    /**
     * The audio is encoded with AC3 codec.
     */
    AC3("AC3"),

    /**
     * The audio is encoded with stereo.
     */
    Stereo("Stereo");

    /**
     * Wire string for this constant. It equals the constant's name, and getValue returns it
     * unchanged.
     */
    public final String strValue;

    AudioQuality(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
