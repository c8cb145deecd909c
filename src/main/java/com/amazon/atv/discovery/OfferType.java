/*
 * Enumerates offer types, each exposing through getValue() a string identical to its constant
 * name, for example TVOD for TVOD.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum OfferType implements NamedEnum {
    TVOD("TVOD"),
    PRIME("PRIME"),
    FVOD("FVOD"),
    SUBSCRIPTION("SUBSCRIPTION"),
    FREE_WITH_ADS("FREE_WITH_ADS"),
    NONE("NONE")
    ;

    public final String strValue;

    private OfferType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
