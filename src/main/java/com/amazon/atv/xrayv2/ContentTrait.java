package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/**
 *  Enumeration of strings, each denoting additional metadata to be exposed to the device.
 */
public enum ContentTrait implements NamedEnum
{
    /**
     * The string in parentheses is the value returned by getValue, which differs in case from the
     * constant name.
     */
    CUSTOMER_LOCATION_DEPENDENT ("customerLocationDependent");

    public final String strValue;

    private ContentTrait(final String str)
    {
        this.strValue = str;
    }

    @Override public String getValue()
    {
        return this.strValue;
    }
}
