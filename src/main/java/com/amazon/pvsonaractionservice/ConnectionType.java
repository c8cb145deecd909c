package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum ConnectionType implements NamedEnum {
    /** The cellular connection type */
    CELLULAR("cellular"),

    /** Describes not having any Internet connection */
    NONE("none"),

    /** The wifi connection type */
    WIFI("wifi");

    /**
     * getValue returns strValue rather than name(), so renaming a constant keeps its lowercase
     * string.
     */
    ConnectionType(@Nonnull final String value) {
        this.strValue = value;
    }

    @Nonnull
    public final String strValue;

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
