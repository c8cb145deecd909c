package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * A value represents the image sizing unit.
 */
public enum ImageSizeUnit implements NamedEnum {
    PX("px"),
    RATIO("ratio");

    /**
     * The string this unit has in JSON, returned by getValue. For example, PX has "px".
     */
    public final String strValue;

    /**
     * Creates a unit with its JSON value.
     */
    private ImageSizeUnit(final String value) {
        this.strValue = value;

    }

    @Override
    public String getValue() {
        return this.strValue;

    }

}
