/*
 * Names the two kinds of offer stage. Each constant holds a string equal to its own name, which
 * getValue exposes through NamedEnum.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

public enum OfferStageType implements NamedEnum {
    
    PERIODIC("PERIODIC"),
    FIXED_DATE("FIXED_DATE");
    
    public final String strValue;

    /**
     * @param value
     *            {@link OfferStageType} string value.
     */
    private OfferStageType(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
