/*
 * A fixed set of three contract period kinds, each carrying a string equal to its constant name,
 * which getValue returns to satisfy NamedEnum.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Typed string enumeration for ContractPeriodType
 */
public enum ContractPeriodType implements NamedEnum {
    
    /**
     * ContractPeriodType.INTRODUCTORY_PERIOD
     */
    INTRODUCTORY_PERIOD("INTRODUCTORY_PERIOD"),
    
    /**
     * ContractPeriodType.BASE_PERIOD
     */
    BASE_PERIOD("BASE_PERIOD"),
    
    /**
     * ContractPeriodType.FREE_TRIAL_PERIOD
     */
    FREE_TRIAL_PERIOD("FREE_TRIAL_PERIOD");

    /**
     * Set once by the private constructor; the public field and getValue expose the same string.
     */
    public final String strValue;

    private ContractPeriodType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
