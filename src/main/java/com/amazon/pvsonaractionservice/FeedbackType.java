/*
 * Lists two feedback kinds, each with the display string getValue returns for NamedEnum, e.g.
 * "User Provided" for USER_PROVIDED.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Defines types of feedback
 */
public enum FeedbackType implements NamedEnum {
    USER_PROVIDED("User Provided"),
    SYSTEM_GENERATED("System Generated");

    public final String strValue;

    private FeedbackType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
