/*
 * Lists four title families, each carrying a string equal to its constant name, which getValue
 * exposes through NamedEnum.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;

public enum Family implements NamedEnum {
    MOVIE("MOVIE"),
    SEASON_PASS("SEASON_PASS"),
    EPISODE("EPISODE"),
    SEASON("SEASON")
    ;

    @Override
    public String getValue() {
        return strValue;
    }

    Family(String str) {
        strValue = str;
    }

    public final String strValue;
}
