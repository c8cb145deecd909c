/*
 * Lists the three ways content can be consumed; each constant keeps a string identical to its name
 * and returns it from getValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum ConsumptionType implements NamedEnum {
    STREAM("STREAM"),
    DOWNLOAD("DOWNLOAD"),
    WHISPERCACHE("WHISPERCACHE");
    
    public final String strValue;

    ConsumptionType(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
