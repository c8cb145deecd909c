/*
 * Enum of device form factors with one constant, PHONE, whose wire string is exposed through
 * NamedEnum's getValue.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.util.json.NamedEnum;

public enum FormFactor implements NamedEnum {
    PHONE("PHONE");

    public final String strValue;

    private FormFactor(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
