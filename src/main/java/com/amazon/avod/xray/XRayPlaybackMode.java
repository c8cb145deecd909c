/*
 * Lists the two X-Ray playback modes, each holding the lowercase string that getValue returns as
 * its name.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

public enum XRayPlaybackMode implements NamedEnum  {
    PLAYBACK("playback"),
    COMPANION("companion");

    public final String strValue;

    XRayPlaybackMode(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
