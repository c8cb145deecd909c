package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/** The possible different states Xray questions can be in */
public enum  XrayQuestionItemState implements NamedEnum{

    /**
     * Each constant carries a lowercase string, returned by getValue and kept apart from the Java
     * constant name.
     */
    CANCELLED("cancelled"),
    ACTIVE("active"),
    INACTIVE("inactive"),
    RESOLVED("resolved");

    public final String strValue;
    XrayQuestionItemState(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
