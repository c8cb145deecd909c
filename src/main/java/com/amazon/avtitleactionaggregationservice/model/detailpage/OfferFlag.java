/*
 * Enumerates offer payment flags, each carrying the wire string that getValue exposes through
 * NamedEnum; for every constant here that string equals the constant's name.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.util.json.NamedEnum;

public enum OfferFlag implements NamedEnum {
    POPS_AMAZON_WALLET_PAYMENT("POPS_AMAZON_WALLET_PAYMENT"),
    POPS_GOOGLE_IN_APP_PAYMENT("POPS_GOOGLE_IN_APP_PAYMENT"),
    POPS_APPLE_IN_APP_PAYMENT_V2("POPS_APPLE_IN_APP_PAYMENT_V2"),
    GOOGLE_IN_APP_PAYMENT_V1("GOOGLE_IN_APP_PAYMENT_V1"),
    POPS_APPLE_IN_APP_PAYMENT("POPS_APPLE_IN_APP_PAYMENT");
    
    /**
     * Kept identical to name() for every constant shown.
     */
    public final String strValue;
    
    OfferFlag(final String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
}
