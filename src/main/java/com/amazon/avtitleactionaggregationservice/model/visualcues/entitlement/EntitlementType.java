/*
 * Lists the entitlement kinds a title can carry, and pairs each one with the string that getValue
 * returns for NamedEnum-based JSON handling; every string is spelled exactly like its constant
 * name.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.entitlement;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

@SuppressWarnings("JavaLangClash")
public enum EntitlementType implements NamedEnum {
    THIRD_PARTY_SUBSCRIPTION("THIRD_PARTY_SUBSCRIPTION"),
    AD_SUPPORTED("AD_SUPPORTED"),
    RENTAL("RENTAL"),
    UNKNOWN("UNKNOWN"),
    A4K_SUBSCRIPTION("A4K_SUBSCRIPTION"),
    FREE("FREE"),
    PRIME_SUBSCRIPTION("PRIME_SUBSCRIPTION"),
    THIRD_PARTY_SUBSCRIPTION_FREE_WITH_ADS("THIRD_PARTY_SUBSCRIPTION_FREE_WITH_ADS"),
    PURCHASE("PURCHASE");

    /**
     * Renaming a constant does not change this string, so the wire value only changes when this
     * argument is edited as well.
     */
    public final String strValue;

    EntitlementType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
