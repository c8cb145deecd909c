/*
 * Lists the entitlement types as NamedEnum constants; each carries a string equal to its constant
 * name, and getValue returns that string.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum EntitlementType implements NamedEnum
{
    THIRD_PARTY_SUBSCRIPTION("THIRD_PARTY_SUBSCRIPTION"),
    AD_SUPPORTED("AD_SUPPORTED"),
    RENTAL("RENTAL"),
    UNKNOWN ("UNKNOWN"),
    A4K_SUBSCRIPTION ("A4K_SUBSCRIPTION"),
    FREE("FREE"),
    PRIME_SUBSCRIPTION("PRIME_SUBSCRIPTION"),
    THIRD_PARTY_SUBSCRIPTION_FREE_WITH_ADS("THIRD_PARTY_SUBSCRIPTION_FREE_WITH_ADS"),
    PURCHASE("PURCHASE");

    /**
     * Stores the string given for each constant, so getValue reports that string rather than the
     * constant's name.
     */
    private EntitlementType(final String strValue) {
        this.strValue = strValue;
    }

    public final String strValue;

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }

};
