/*
 * Lists trigger condition kinds, each with a camelCase value from getValue that differs from
 * name(). For example, NETWORK_OUTAGE gives "networkOutage".
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum triggerConditionType implements NamedEnum  {
    UNEXPECTED_BUFFER_EXHAUSTION("unexpectedBufferExhaustion"),
    NETWORK_OUTAGE("networkOutage");


    public final String strValue;

    triggerConditionType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
