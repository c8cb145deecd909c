/*
 * Holds a single language feature constant whose string value, returned by getValue and exposed as
 * strValue, is the same as its name.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum LanguageFeature implements NamedEnum {
    MLFv2("MLFv2");
    public final String strValue;
    private LanguageFeature(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
