package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Frame rates.
 */
public enum FrameRate implements NamedEnum {

    /**
     * High frame rate.
     */
    High("High"),

    /**
     * Low frame rate.
     */
    Low("Low"),

    /**
     * Standard frame rate.
     */
    Standard("Standard");

    /**
     * Wire string for the frame rate. It equals the constant's name, case included.
     */
    public final String strValue;

    FrameRate(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
