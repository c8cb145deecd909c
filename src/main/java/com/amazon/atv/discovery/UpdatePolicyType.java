/*
 * Lists three update policies, each paired with the camel-case string that getValue returns for
 * NamedEnum.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum UpdatePolicyType implements NamedEnum {
    STALE_WHILE_REFRESH("staleWhileRefresh"),
    NEVER_STALE("neverStale"),
    STALE_IF_ERROR("staleIfError");

    public final String strValue;

    private UpdatePolicyType(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return this.strValue;
    }
}
