package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/** Indicates the image format of the image in question. */
public enum ImageFormat implements NamedEnum {

    /**
     * The only format. The lowercase constant name matches its wire value.
     */
    imageV2("imageV2");

    public final String strValue;

    private ImageFormat(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
