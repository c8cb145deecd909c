/*
 * Lists three kinds of access action, each carrying a string identical to its constant name, which
 * getValue() returns.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata;

import com.amazon.avod.util.json.NamedEnum;

public enum AccessActionType implements NamedEnum {
    FUTURE_PLAYBACK ("FUTURE_PLAYBACK"),
    OFFER ("OFFER"),
    PLAYBACK ("PLAYBACK"),
    ;

    public final String strValue;

    AccessActionType(final String aStrValue) {
        strValue = aStrValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
