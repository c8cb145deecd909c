package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * The type of change in availability of a title in the customer's visible catalog.
 */
public enum AvailabilityChangeType implements NamedEnum {
    COMING_SOON("COMING_SOON"),
    UNKNOWN("UNKNOWN"),
    LEAVING_SOON("LEAVING_SOON");

    /**
     * getValue returns this string, so renaming a constant does not by itself change its string
     * value.
     */
    public final String strValue;


    AvailabilityChangeType(final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return this.strValue;
    }
}
