/*
 * Enumerates the three action kinds, each carrying the string that getValue returns;
 * MessageContext parses its action field into these constants through an EnumParser.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.metadata;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

@SuppressWarnings("JavaLangClash")
public enum Action implements NamedEnum {
    FUTURE_PLAYBACK("FUTURE_PLAYBACK"),
    OFFER("OFFER"),
    PLAYBACK("PLAYBACK");

    public final String strValue;

    Action(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
