/*
 * Lists the two offer stage kinds; each carries a wire string equal to its constant name, which
 * getValue returns for NamedEnum.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum OfferStageType implements NamedEnum {

    PERIODIC("PERIODIC"),
    FIXED_DATE("FIXED_DATE");

    @Nonnull
    public final String strValue;

    OfferStageType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }

}
