/*
 * Lists the actions a message context can carry; each constant holds a string equal to its own
 * name, which getValue returns.
 */
package com.amazon.avtitleactionaggregationservice.model.metadata;

import com.amazon.avod.util.json.NamedEnum;

/** com.amazon.avtitleactionaggregationservice.model.metadata.Action */
public enum Action implements NamedEnum {
    FUTURE_PLAYBACK("FUTURE_PLAYBACK"),
    OFFER("OFFER"),
    PLAYBACK("PLAYBACK")
    ;

    public final String strValue;

    Action(String strValue) { this.strValue = strValue; }

    @Override
    public String getValue() { return strValue; }
}
