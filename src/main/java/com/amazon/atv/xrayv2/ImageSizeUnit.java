/*
 * Lists the two units an ImageSize can carry, each holding the string that getValue returns for
 * it.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum ImageSizeUnit implements NamedEnum {

    PX("px"),
    RATIO("ratio");

    public final String strValue;

    ImageSizeUnit(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
