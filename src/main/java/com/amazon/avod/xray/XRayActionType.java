package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum representing the possible values of the @type field in an action.
 */
public enum XRayActionType implements NamedEnum {
    ADD("xrayAddActionType"),
    HIDE("xrayHideActionType"),
    REMOVE("xrayRemoveActionType"),
    UPDATE("xrayUpdateActionType");

    public final String strValue;

    /**
     * getValue returns this string rather than name(), so renaming a constant does not change it.
     */
    XRayActionType(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
