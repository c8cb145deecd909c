/*
 * Lists the request debug modes; each constant holds the string that getValue returns under the
 * NamedEnum contract, here the same as the constant's name.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * The debug mode for the request.
 */
public enum DebugMode implements NamedEnum {
    LogDependencyTrace ("LogDependencyTrace");

    public final String strValue;


    DebugMode(final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return this.strValue;
    }
}
