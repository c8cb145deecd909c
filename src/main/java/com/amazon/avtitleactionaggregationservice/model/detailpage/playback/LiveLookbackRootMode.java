/*
 * NamedEnum with two constants, ROLLING and FIXED, each holding a string equal to its name;
 * LiveLookbackMetadata parses liveLookbackRootMode into it.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Enum for live lookback root mode
 */
public enum LiveLookbackRootMode implements NamedEnum
{
    ROLLING("ROLLING"),
    FIXED("FIXED");

    private LiveLookbackRootMode(final String strValue) {
        this.strValue = strValue;
    }

    public final String strValue;

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
