/*
 * Enumerates four content kinds; getValue returns a wire string spelled exactly like its constant,
 * such as MOVIE or EPISODE.
 */
package com.amazon.atvtransitiontimecodeservice.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ContentType implements NamedEnum {

    MOVIE("MOVIE"),
    SERIES("SERIES"),
    EPISODE("EPISODE"),
    SEASON("SEASON");

    public final String strValue;

    private ContentType(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
