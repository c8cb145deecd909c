/*
 * Holds a single video feature constant, HDR, whose stored string equals its name and is returned
 * by getValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum VideoFeature implements NamedEnum {
    HDR("HDR");
    
    public final String strValue;

    VideoFeature(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
