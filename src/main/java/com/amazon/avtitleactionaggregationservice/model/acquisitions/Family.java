/*
 * Names four title families, MOVIE, SEASON_PASS, EPISODE and SEASON; each constant stores a string
 * equal to its own name and returns it from the NamedEnum getValue method.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Represents the family of the title, i.e. episode, season, movie
 */
public enum Family implements NamedEnum {

    MOVIE("MOVIE"),

    SEASON_PASS("SEASON_PASS"),

    EPISODE("EPISODE"),

    SEASON("SEASON");

    @Nonnull
    public final String strValue;

    private Family(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
