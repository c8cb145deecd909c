/*
 * Declares two stitch types, Native and MultiPeriod; getValue returns the stored string, which for
 * both equals the constant's own name.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum SsaiStitchType implements NamedEnum {
    Native("Native"),
    MultiPeriod("MultiPeriod");
    public final String strValue;
    private SsaiStitchType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
