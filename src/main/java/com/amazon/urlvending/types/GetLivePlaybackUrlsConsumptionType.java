/*
 * Single-constant enum; getValue returns the string given to the constructor, so the constant's
 * name and its wire value are held apart and could change independently.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * How a live playback URL request will be consumed. Live titles are only streamed, so this holds
 * the streaming constant of {@link ConsumptionType} under the same wire string.
 */
public enum GetLivePlaybackUrlsConsumptionType implements NamedEnum {
    Streaming("Streaming");

    public final String strValue;

    GetLivePlaybackUrlsConsumptionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
