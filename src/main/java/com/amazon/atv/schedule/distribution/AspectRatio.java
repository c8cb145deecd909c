package com.amazon.atv.schedule.distribution;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The ratio obtained by dividing the width of any piece of visual media by the height of it.
 */
public enum AspectRatio implements NamedEnum {

    /**
     * 3:4 aspect ratio.
     */
    RATIO_3x4 ("3x4"),

    /**
     * 4:3 aspect ratio.
     */
    RATIO_4x3 ("4x3"),

    /**
     * 2:3 aspect ratio.
     */
    RATIO_2x3 ("2x3"),

    /**
     * Unknown aspect ratio.
     */
    RATIO_UNKNOWN ("Unknown"),

    /**
     * 16:9 aspect ratio.
     */
    RATIO_16x9 ("16x9"),

    /**
     * 1:1 aspect ratio.
     */
    RATIO_1x1 ("1x1");

    /**
     * Wire string for each constant, e.g. "16x9" for RATIO_16x9. Java identifiers cannot start
     * with a digit, hence the RATIO_ prefix.
     */
    public final String strValue;

    AspectRatio(final String strValue) {
        this.strValue   = strValue;
    }


    /**
     * Returns the wire string rather than the constant name, e.g. "Unknown" for RATIO_UNKNOWN.
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
