/*
 * Lists four image aspect ratios; getValue returns each one's string, which here is identical to
 * the constant's own name.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/** Image aspect ratios supported in {@code X-Ray}. */
public enum ImageAspectRatio implements NamedEnum {

    RATIO_16_9("RATIO_16_9"),
    RATIO_1_1("RATIO_1_1"),
    RATIO_2_3("RATIO_2_3"),
    RATIO_3_4("RATIO_3_4");

    public final String strValue;

    private ImageAspectRatio(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
