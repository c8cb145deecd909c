/*
 * Lists four video resolutions from 2160p down to 576p; each constant keeps a string identical to
 * its name, returned through getValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum Resolution implements NamedEnum {
    RES_2160P("RES_2160P"),
    RES_1080P("RES_1080P"),
    RES_720P("RES_720P"),
    RES_576P("RES_576P");
    
    public final String strValue;

    Resolution(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
