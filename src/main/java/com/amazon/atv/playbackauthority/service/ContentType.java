/*
 * Lists the content kinds; every constant carries a string matching its own name, exposed through
 * getValue for NamedEnum.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum ContentType implements NamedEnum {
    MOVIE("MOVIE"),
    TV("TV"),
    LIVE("LIVE");
    
    public final String strValue;

    ContentType(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
