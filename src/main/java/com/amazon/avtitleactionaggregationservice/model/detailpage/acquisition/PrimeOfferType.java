/*
 * Defines two offer-type constants, each with a string value identical to its constant name,
 * returned by getValue() for NamedEnum.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

public enum PrimeOfferType implements NamedEnum {
    MAGELLAN_PRIME("MAGELLAN_PRIME"),
    CLASSIC_PRIME("CLASSIC_PRIME");

    public final String strValue;

    private PrimeOfferType(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
