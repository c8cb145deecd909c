package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * OfferStageType which details whether an offer stage
 * has a period or a fixed date as availability criteria
 */
public enum OfferStageType implements NamedEnum {
    /**
     * Each constant's wire string equals its own name, and getValue returns it. OfferStage reads
     * its type field as this enum.
     */
    PERIODIC("PERIODIC"),

    FIXED_DATE("FIXED_DATE");

    @Nonnull
    public final String strValue;

    private OfferStageType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
