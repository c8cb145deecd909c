/*
 * Deprecated enum numbering four URL kinds from 1 to 4, with a legacy string name for each and
 * fixed one-to-one maps to the device's VideoMaterialType and the player's ContentType. Both maps
 * are built in static initializers that run once when the enum class loads, after the constants
 * exist, and each is passed to Preconditions2.checkFullKeyMapping before being published.
 */
package com.amazon.avod.core.constants;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.util.Preconditions2;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

@Deprecated
public enum UrlType {
    TRAILER(1),
    CONTENT(2),
    LIVE(3),
    LIVE_EXTERNAL(4);

    /**
     * Numeric code fixed per constant and read by both getValue and getLegacyName, so LIVE gives 3
     * and "TYPE_LIVE".
     */
    public final int mValue;
    UrlType(final int value)
    {
        this.mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Switches on the numeric code rather than the constant; any code outside 1 to 4 falls to
     * TYPE_UNKNOWN.
     */
    public String getLegacyName() {
        switch (mValue)
        {
            case 1:
                return "TYPE_PREVIEW";
            case 2:
                return "TYPE_CONTENT";
            case 3:
                return "TYPE_LIVE";
            case 4:
                return "TYPE_EXTERNAL";
            default:
                return "TYPE_UNKNOWN";
        }
    }

    /**
     * ImmutableBiMap.of throws on a repeated value, so each constant gets a distinct
     * VideoMaterialType and inverse() can map back.
     */
    public static final ImmutableBiMap<UrlType, VideoMaterialType> VIDEO_MATERIAL_TYPES;
    static {
        ImmutableBiMap<UrlType, VideoMaterialType> videoMaterialTypes =
                ImmutableBiMap.of(
                        TRAILER, VideoMaterialType.Trailer,
                        CONTENT, VideoMaterialType.Feature,
                        LIVE, VideoMaterialType.LiveStreaming,
                        LIVE_EXTERNAL, VideoMaterialType.External
                );
        Preconditions2.checkFullKeyMapping(UrlType.class, videoMaterialTypes);
        VIDEO_MATERIAL_TYPES = videoMaterialTypes;

        // Inverse mapping with ValueAdded mapped to CONTENT; the result is not kept.
        new ImmutableMap.Builder<VideoMaterialType, UrlType>()
                .putAll(VIDEO_MATERIAL_TYPES.inverse())
                .put(VideoMaterialType.ValueAdded, CONTENT)
                .build();
    }

    public static final ImmutableBiMap<UrlType, ContentType> PLAYERS_CONTENT_TYPES;
    static {
        ImmutableBiMap<UrlType, ContentType> playersContentTypes =
                ImmutableBiMap.of(
                        TRAILER, ContentType.Trailer,
                        CONTENT, ContentType.Feature,
                        LIVE, ContentType.LiveStreaming,
                        LIVE_EXTERNAL, ContentType.External
                );
        Preconditions2.checkFullKeyMapping(UrlType.class, playersContentTypes);
        PLAYERS_CONTENT_TYPES = playersContentTypes;

        // Checks the inverse with ContentType as the key type, so every ContentType must map back
        // to a UrlType.
        Preconditions2.checkFullKeyMapping(ContentType.class, PLAYERS_CONTENT_TYPES.inverse());
    }
}
