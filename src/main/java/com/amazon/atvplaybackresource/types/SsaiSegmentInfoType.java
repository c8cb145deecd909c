/*
 * Declares two segment info kinds, List and Base, each storing a string equal to its name that
 * getValue returns.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum SsaiSegmentInfoType implements NamedEnum {
    List("List"),
    Base("Base");
    public final String strValue;
    private SsaiSegmentInfoType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
