/*
 * Lists the four status values; each constant stores a string identical to its own name, and
 * getValue returns that string unchanged.
 */
package com.amazon.atvplaybackresource.playready;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum StatusCode implements NamedEnum {
    DENIED("DENIED"),
    DEGRADED("DEGRADED"),
    ERROR("ERROR"),
    GRANTED("GRANTED");
    public final String strValue;
    private StatusCode(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
