package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

/**
 * getValue returns the string form used in JSON, which here equals the constant name, so both must
 * change together.
 */
public enum  OfferFeature implements NamedEnum {
    
    
    SUBSCRIPTION_OFFER_STAGES("SUBSCRIPTION_OFFER_STAGES"),
    
    
    PREFERRED_OFFERS("PREFERRED_OFFERS"),
    
    
    OFFER_TOKEN("OFFER_TOKEN"),
    ;
    
    
    public final String strValue;
    
    
    /**
     * OfferFeature constructor
     *
     * @param strValue string value for the enum 
     */
    OfferFeature(final String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return this.strValue;
    }
}
