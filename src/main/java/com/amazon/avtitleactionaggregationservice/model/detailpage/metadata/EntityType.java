/*
 * Lists three entity kinds, each storing a string equal to its constant name, which getValue()
 * returns.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata;

import com.amazon.avod.util.json.NamedEnum;

public enum EntityType implements NamedEnum {
    MOVIE ("MOVIE"),
    EPISODE ("EPISODE"),
    SEASON ("SEASON"),
    ;

    public final String strValue;

    EntityType(final String aStrValue) {
        strValue = aStrValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
