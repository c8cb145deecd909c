/*
 * NamedEnum with two constants, UNRESTRICTED and RESTRICTED, each holding a string equal to its
 * name; LiveLookbackMetadata parses its liveLookbackControl field into it.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Enum for live lookback control values
 */
public enum LiveLookbackControl implements NamedEnum
{
    UNRESTRICTED("UNRESTRICTED"),
    RESTRICTED("RESTRICTED");

    private LiveLookbackControl(final String strValue) {
        this.strValue = strValue;
    }

    public final String strValue;

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
