/*
 * Lists five content delivery networks by name; each constant's string, kept in the public
 * strValue field and returned by getValue, equals the constant's identifier.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum Cdn implements NamedEnum {
    Limelight("Limelight"),
    Akamai("Akamai"),
    Level3("Level3"),
    Edgecast("Edgecast"),
    Cloudfront("Cloudfront");
    public final String strValue;
    private Cdn(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
