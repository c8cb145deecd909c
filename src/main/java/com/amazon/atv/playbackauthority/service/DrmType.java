/*
 * Lists the DRM kinds recognised here; each constant holds a string equal to its name, and
 * getValue returns that string.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum DrmType implements NamedEnum {
    OTHER("OTHER"),
    SOFTWARE_PLAYREADY("SOFTWARE_PLAYREADY"),
    FAIRPLAY("FAIRPLAY");
    
    public final String strValue;

    DrmType(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
