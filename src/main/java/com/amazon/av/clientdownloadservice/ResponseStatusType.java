/*
 * Two named response statuses, each exposing the same text as its constant name through
 * NamedEnum.getValue().
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

public enum ResponseStatusType implements NamedEnum {
    SUCCESS("SUCCESS"),
    FAILURE("FAILURE");

    public final String strValue;


    ResponseStatusType(final String strValue) {
        this.strValue = strValue;
    };

    @Override
    public String getValue() {
        return this.strValue;
    }
}
