/*
 * Lists three video quality tiers declared as UHD, SD, HD, so ordinal order does not follow
 * quality; each string equals its constant's name.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum SupportedVideoQuality implements NamedEnum {
    UHD("UHD"),
    SD("SD"),
    HD("HD");
    public final String strValue;
    private SupportedVideoQuality(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
