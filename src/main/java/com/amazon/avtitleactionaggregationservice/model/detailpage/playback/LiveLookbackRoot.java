/*
 * NamedEnum with two constants, PLAY_START and LIVE_HEAD, each holding a string equal to its name;
 * LiveLookbackMetadata parses liveLookbackRoot into it.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

/**
 * Enum for live lookback root type
 */
public enum LiveLookbackRoot implements NamedEnum
{
    PLAY_START("PLAY_START"),
    LIVE_HEAD("LIVE_HEAD");

    private LiveLookbackRoot(final String strValue) {
        this.strValue = strValue;
    }

    public final String strValue;

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
