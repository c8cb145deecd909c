/*
 * Lists content traits as a NamedEnum; each constant holds the string given to its constructor,
 * which getValue returns.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum ContentTrait implements NamedEnum {
    CUSTOMER_LOCATION_DEPENDENT("customerLocationDependent");

    public final String strValue;

    private ContentTrait(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return this.strValue;
    }
}
