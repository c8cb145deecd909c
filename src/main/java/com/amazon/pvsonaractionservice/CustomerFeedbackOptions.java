/*
 * Lists the four answers a customer can give as feedback, each paired with the display text that
 * getValue returns.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

public enum CustomerFeedbackOptions implements NamedEnum {
    NOT_APPLICABLE("Not applicable"),
    SOLVED("Solved"),
    DID_NOT_WORK("Did not work"),
    DID_NOT_UNDERSTAND("Did not understand");

    public final String strValue;

    CustomerFeedbackOptions(final String str) {
        this.strValue = str;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
