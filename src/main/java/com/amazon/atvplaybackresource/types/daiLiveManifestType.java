/*
 * Declares the same three constants and strings as LiveManifestType, but as a separate type, so a
 * value of one cannot be assigned to the other.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum daiLiveManifestType implements NamedEnum {
    Accumulating("Accumulating"),
    Live("Live"),
    PatternTemplate("PatternTemplate");
    public final String strValue;
    private daiLiveManifestType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
