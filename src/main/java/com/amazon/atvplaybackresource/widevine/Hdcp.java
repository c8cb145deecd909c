/*
 * Lists five HDCP levels; HDCP_NONE is declared last, so ordinal order does not rise with
 * protection level, and each getValue string matches its name.
 */
package com.amazon.atvplaybackresource.widevine;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum Hdcp implements NamedEnum {
    HDCP_V1("HDCP_V1"),
    HDCP_V2("HDCP_V2"),
    HDCP_V2_1("HDCP_V2_1"),
    HDCP_V2_2("HDCP_V2_2"),
    HDCP_NONE("HDCP_NONE");
    public final String strValue;
    private Hdcp(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
