/*
 * Lists the client capability flags as a NamedEnum, where each constant carries a string value
 * identical to its own name, and getValue returns that string.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.util.json.NamedEnum;

public enum ClientCapability implements NamedEnum {
    SUPPORTS_EVENT_LEVEL_OFFERS ("SUPPORTS_EVENT_LEVEL_OFFERS"),
    SUPPORTS_DYNAMIC_PRICING ("SUPPORTS_DYNAMIC_PRICING"),
    SUPPORTS_DYNAMIC_AD_INSERTION ("SUPPORTS_DYNAMIC_AD_INSERTION"),
    SUPPORTS_ANONYMOUS_AVOD_PLAYBACK ("SUPPORTS_ANONYMOUS_AVOD_PLAYBACK"),
    SUPPORTS_PLAYBACK_ENVELOPE ("SUPPORTS_PLAYBACK_ENVELOPE"),
    SUPPORTS_LINEAR_DATA ("SUPPORTS_LINEAR_DATA"),
    INCLUDE_CREDITS ("INCLUDE_CREDITS"),
    SUPPORTS_DOWNLOAD_CONSUMPTION ("SUPPORTS_DOWNLOAD_CONSUMPTION"),
    ;

    /**
     * Wire string for the constant, set once by the constructor.
     */
    public final String strValue;

    @Override
    public String getValue() {return strValue;}

    ClientCapability(final String strValue) {
        this.strValue = strValue;
    }
}
