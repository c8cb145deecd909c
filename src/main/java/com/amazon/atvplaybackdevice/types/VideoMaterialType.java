package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The type of video material.
 */
public enum VideoMaterialType implements NamedEnum {

    /**
     * Represents any type of video material that
     * can't be classified with more precision, as
     * a "Feature" or "Trailer", for example.
     */
    ValueAdded("ValueAdded"),

    /**
     * Represents a Promotional clip.
     */
    Promo("Promo"),

    /**
     * Represents materials that are created outside
     * of normal publishing operations.
     */
    External("External"),

    /**
     * Represents short video clips that are shown
     * in between or preceding episodes of TV shows
     * or children titles.
     */
    VideoRoll("VideoRoll"),

    /**
     * Represents a Feature length video such as
     * a movie or Season.
     */
    Feature("Feature"),

    /**
     * Represents a published trailer for a feature
     * or season.
     */
    Trailer("Trailer"),

    /**
     * Referring to a type of title that can only be consumed via a live streaming experience
     */
    LiveStreaming("LiveStreaming");

    /**
     * Serialized form of the material type. Each string equals its constant's name, mixed case
     * included. getValue reports this string, not the ordinal, so declaration order can change
     * without affecting it.
     */
    public final String strValue;

    VideoMaterialType(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
