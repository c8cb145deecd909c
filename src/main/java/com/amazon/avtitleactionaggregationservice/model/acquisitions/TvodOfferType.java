/*
 * Lists the two TVOD offer kinds, rental and purchase, each carrying the string that getValue
 * returns for the NamedEnum interface.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Represents printable TVOD offer type names
 */
public enum TvodOfferType implements NamedEnum {
    RENTAL("RENTAL"), PURCHASE("PURCHASE");

    public final String strValue;

    TvodOfferType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
