package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The logical encoding type for a media resource.
 */
public enum StreamingTechnology implements NamedEnum {

    /**
     * The media encoded as MP4
     */
    MP4("MP4"),

    /**
     * The media encoded as WMV
     */
    WMV("WMV"),

    /**
     * The media encoded as MPEGPS
     */
    MPEGPS("MPEGPS"),

    /**
     * The media encoded as Smooth Streaming
     */
    SmoothStreaming("SmoothStreaming"),

    /**
     * The media encoded as MPEGTS
     */
    MPEGTS("MPEGTS"),

    /**
     * The media encoded as DASH
     */
    DASH("DASH"),

    /**
     * The media encoded as HLS
     */
    HLS("HLS");

    /**
     * Wire string for the streaming technology. Each string equals its constant's name, and
     * getValue returns it unchanged, so reordering or adding constants does not alter existing
     * strings.
     */
    public final String strValue;

    StreamingTechnology(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
