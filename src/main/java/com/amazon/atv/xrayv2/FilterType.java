/*
 * Names the two filter kinds, singleFilter and multiFilter, each returning its string through
 * getValue.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum FilterType implements NamedEnum {
    SINGLE_FILTER("singleFilter"),

    MULTI_FILTER("multiFilter");

    public final String strValue;

    FilterType(String value) {
        this.strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
