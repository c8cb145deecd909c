/*
 * Lists the three video quality levels; every constant stores a string matching its own name and
 * returns it from getValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum VideoQuality implements NamedEnum {
    UHD("UHD"),
    SD("SD"),
    HD("HD");
    
    public final String strValue;

    VideoQuality(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
