/*
 * Names the three hosts a ping can target; getValue returns a string equal to each constant's
 * name.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum pingHosts implements NamedEnum  {
    SONAR_ENDPOINT("SONAR_ENDPOINT"),
    GATEWAY("GATEWAY"),
    PLAYBACK_ENDPOINT("PLAYBACK_ENDPOINT");

    public final String strValue;

    pingHosts(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
