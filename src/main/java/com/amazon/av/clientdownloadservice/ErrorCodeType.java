/*
 * Enumerates error code types; its only constant, DEFAULT, reports the string "DEFAULT" through
 * getValue.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

public enum ErrorCodeType implements NamedEnum {
    DEFAULT("DEFAULT");
    
    public final String strValue;

    private ErrorCodeType(String value) {
        this.strValue = value;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
