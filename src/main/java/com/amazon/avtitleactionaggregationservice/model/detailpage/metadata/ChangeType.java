/*
 * Lists three kinds of access change, each holding a string identical to its constant name that
 * getValue() returns.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata;

import com.amazon.avod.util.json.NamedEnum;

public enum ChangeType implements NamedEnum {
    COMING_SOON ("COMING_SOON"),
    LEAVING_SOON ("LEAVING_SOON"),
    UPCOMING_LINEAR ("UPCOMING_LINEAR"),
    ;

    public final String strValue;

    ChangeType(final String aStrValue) {
        strValue = aStrValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
