/*
 * Names the two filter kinds. getValue returns each constant's JSON string, such as "multiFilter"
 * for MULTI_FILTER.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum FilterType implements NamedEnum {

    SINGLE_FILTER("singleFilter"),
    MULTI_FILTER("multiFilter");

    public final String strValue;

    FilterType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
