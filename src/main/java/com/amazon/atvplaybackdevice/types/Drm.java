package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Represents a DRM technology supported on the device.
 */
public enum Drm implements NamedEnum {

    /**
     * Widevine2.
     */
    Widevine2("Widevine2"),

    /**
     * FairPlay.
     */
    FairPlay("FairPlay"),

    /**
     * Marlin.
     */
    Marlin("Marlin"),

    /**
     * PlayReady.
     */
    PlayReady("PlayReady"),

    /**
     * Widevine.
     */
    WidevineAbr("WidevineAbr"),

    /**
     * Widevine persistent download license.
     */
    WidevinePdl("WidevinePdl"),

    /**
     * Common Encryption.
     */
    CENC("CENC"),

    /**
     * Windows Media Rights Management.
     */
    WMRM("WMRM"),

    /**
     * No DRM
     */
    NONE("NONE");

    /**
     * Wire string for the DRM. Every constant's string equals its name, so getValue and name()
     * agree for this enum. Adding a constant needs a matching string.
     */
    public final String strValue;

    Drm(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
