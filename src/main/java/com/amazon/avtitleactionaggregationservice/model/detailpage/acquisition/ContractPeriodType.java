package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
  * It represents the various possible contract period types for SVOD acquisition. The base period begins immediately
  * after the completion of an introductory period, if there is one, and otherwise when the contract period otherwise
  * begins immediately.
  */
public enum ContractPeriodType implements NamedEnum {
    /**
     * Represents introductory period of contract period of SVOD acquisition.
     */
	INTRODUCTORY_PERIOD("INTRODUCTORY_PERIOD"),
	
    /**
     * Represents base period of contract period of SVOD acquisition. The base period begins immediately
     * after the completion of an introductory period, if there is one, and otherwise when the contract period otherwise
     * begins immediately.
     */
	BASE_PERIOD("BASE_PERIOD"),
	
    /**
     * Represents free trial period of contract period of SVOD acquisition.
     */
	FREE_TRIAL_PERIOD("FREE_TRIAL_PERIOD"),;

    /**
     * The string is given explicitly, so renaming a constant does not change what getValue
     * returns.
     */
    public final String strValue;

    ContractPeriodType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the explicit string, which matches each constant's name as written.
     */
    @Nonnull
    @Override
    public String getValue() { return strValue; }

}
