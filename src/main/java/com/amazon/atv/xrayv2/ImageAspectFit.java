package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/**
 * How an image should be fitted to its aspect ratio.
 */
public enum ImageAspectFit implements NamedEnum {

    /**
     * Each string is the JSON wire value returned by getValue. It is camelCase, unlike the
     * constant name.
     */
    CROPPED("cropped"),
    MAINTAIN_RATIO("maintainRatio"),
    KEEP_HEIGHT("keepHeight"),
    KEEP_WIDTH("keepWidth"),
    DEFAULT("default");

    public final String strValue;

    private ImageAspectFit(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
