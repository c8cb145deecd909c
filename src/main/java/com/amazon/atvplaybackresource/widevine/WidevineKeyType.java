package com.amazon.atvplaybackresource.widevine;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum WidevineKeyType implements NamedEnum {
    CONTENT("CONTENT"),
    SERVICE_CERTIFICATE("SERVICE_CERTIFICATE"),
    HDCP_TEST("HDCP_TEST");
    /**
     * getValue returns this string, which is spelled exactly like the constant name.
     */
    public final String strValue;
    private WidevineKeyType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
