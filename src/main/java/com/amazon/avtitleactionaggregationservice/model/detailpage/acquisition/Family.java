/*
 * Lists the kinds of title an acquisition can cover. Each constant stores a string equal to its
 * own name, which getValue returns through NamedEnum.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

public enum Family implements NamedEnum {
    
    MOVIE("MOVIE"),
    SEASON_PASS("SEASON_PASS"),
    EPISODE("EPISODE"),
    SEASON("SEASON");

    public final String strValue;

    /**
     * @param value
     *            {@link Family} string value.
     */
    private Family(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
