package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The quality of the video.
 */
public enum VideoQuality implements NamedEnum {

    /**
     * The video is encoded with UHD quality.
     */
    UHD("UHD"),

    /**
     * The video is encoded with SD quality.
     */
    SD("SD"),

    /**
     * The video is encoded with HD quality.
     */
    HD("HD");

    /**
     * Wire string for the video quality, which equals the constant's name. getValue returns it as
     * declared.
     */
    public final String strValue;

    VideoQuality(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
