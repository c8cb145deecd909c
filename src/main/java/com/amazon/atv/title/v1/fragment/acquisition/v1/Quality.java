package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;

/*
 * The different available quality types.
 */
public enum Quality implements NamedEnum {

    /** Quality type UHD. */
    UHD("UHD"),

    /** Quality type SD. */
    SD("SD"),

    /** Quality type HD. */
    HD("HD");

    /**
     * getValue reports this string. Declaration order is UHD, SD, HD, so ordinal() and compareTo
     * do not follow resolution.
     */
    public final String strValue;

    /**
     * Construct the enum.
     *
     * @param strValue The string value associated with the enum.
     */
    private Quality(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
