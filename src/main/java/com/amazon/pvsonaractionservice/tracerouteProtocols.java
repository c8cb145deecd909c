/*
 * Picks UDP or ICMP as the traceroute protocol; getValue returns the constant's own name as its
 * string value.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum tracerouteProtocols implements NamedEnum  {
    UDP("UDP"),
    ICMP("ICMP");

    public final String strValue;

    tracerouteProtocols(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
