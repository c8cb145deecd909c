/*
 * Chooses the IP version for a traceroute: IPV6, IPV4 or UNSPEC. getValue returns the same text as
 * each constant name.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum tracerouteIpVersions implements NamedEnum  {
    IPV6("IPV6"),
    IPV4("IPV4"),
    UNSPEC("UNSPEC");

    public final String strValue;

    tracerouteIpVersions(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
