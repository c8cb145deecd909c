package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Each value equals its constant name. getValue returns exactly that string.
 */
public enum actionType implements NamedEnum  {
    //Ping host
    PING("PING"),

    //Perform a HTTP request on a url.
    HTTP("HTTP"),

    //Perform a traceroute on a host
    TRACEROUTE("TRACEROUTE");

    public final String strValue;

    actionType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
