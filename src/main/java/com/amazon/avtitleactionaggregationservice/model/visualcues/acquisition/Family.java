/*
 * A fixed set of five title families, each carrying a string equal to its constant name, which
 * getValue returns for NamedEnum.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Typed string enumeration for Family
 */
public enum Family implements NamedEnum {
    
    /**
     * Family.MOVIE
     */
    MOVIE("MOVIE"),
    
    /**
     * Family.SERIES
     */
    SERIES("SERIES"),
    
    /**
     * Family.SEASON_PASS
     */
    SEASON_PASS("SEASON_PASS"),
    
    /**
     * Family.EPISODE
     */
    EPISODE("EPISODE"),
    
    /**
     * Family.SEASON
     */
    SEASON("SEASON");

    /**
     * Assigned only in the private constructor, so each constant's string is fixed for the
     * program's life.
     */
    public final String strValue;

    private Family(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
