package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Each value equals its constant name. getValue returns the string given here.
 */
public enum executionType implements NamedEnum  {
    //Run actions in sequential order
    SEQUENTIAL("SEQUENTIAL"),

    //Run actions in parallel (all at once)
    PARALLEL("PARALLEL");

    public final String strValue;

    executionType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
