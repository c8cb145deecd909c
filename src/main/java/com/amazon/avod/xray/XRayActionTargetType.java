package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum representing the possible values of the @type field of targets in an action.
 */
public enum XRayActionTargetType implements NamedEnum {
    ITEM("xrayItemTargetType"),
    WIDGET("xrayWidgetTargetType");

    public final String strValue;

    /**
     * getValue returns this string, not name(), so renaming a constant leaves it unchanged.
     */
    XRayActionTargetType(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
