package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Each constant's string value is its wire form and matches its name, so renaming either changes
 * parsing.
 */
public enum  OfferCategory implements NamedEnum {
    
    
    TVOD("TVOD"),
    
    
    PRIME("PRIME"),
    
    
    SVOD("SVOD"),
    ;
    
    
    public final String strValue;
    
    
    /**
     * OfferCategory constructor
     *
     * @param strValue string value for the enum 
     */
    OfferCategory(final String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return this.strValue;
    }
}
