/*
 * Holds one subtitle format constant whose getValue string, also readable through the public
 * strValue field, is identical to its name.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum SubtitleFormat implements NamedEnum {
    TTMLv2("TTMLv2");
    public final String strValue;
    private SubtitleFormat(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
