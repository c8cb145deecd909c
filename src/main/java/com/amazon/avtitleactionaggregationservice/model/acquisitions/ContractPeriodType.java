/*
 * Three contract period kinds, each carrying a string equal to its constant name.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum ContractPeriodType implements NamedEnum {

    INTRODUCTORY_PERIOD("INTRODUCTORY_PERIOD"),

    BASE_PERIOD("BASE_PERIOD"),

    FREE_TRIAL_PERIOD("FREE_TRIAL_PERIOD");

    @Nonnull
    public final String strValue;

    ContractPeriodType(
        @Nonnull final String enumValue) {
        strValue = enumValue;
    }

    /**
     * Returns that string as this constant's NamedEnum value.
     */
    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
