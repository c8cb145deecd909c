/*
 * Lists the seven entitlement kinds that can grant access to a title. Each constant stores a
 * string spelled exactly like its name, returned by getValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;

public enum EntitlementType implements NamedEnum {
    THIRD_PARTY_SUBSCRIPTION("THIRD_PARTY_SUBSCRIPTION"),
    AD_SUPPORTED("AD_SUPPORTED"),
    RENTAL("RENTAL"),
    A4K_SUBSCRIPTION("A4K_SUBSCRIPTION"),
    FREE("FREE"),
    PRIME_SUBSCRIPTION("PRIME_SUBSCRIPTION"),
    PURCHASE("PURCHASE");
    
    public final String strValue;

    EntitlementType(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return this.strValue;
    }
}
