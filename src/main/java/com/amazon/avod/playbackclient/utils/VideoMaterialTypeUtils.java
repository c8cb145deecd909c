package com.amazon.avod.playbackclient.utils;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Utility class for converting between Playback Client's {@link VideoMaterialType} and Players' {@link ContentType}.
 */
public class VideoMaterialTypeUtils {
    /**
     * Players' {@link ContentType}s are used by various media devices in ATV, while PlaybackClient is using its own
     * proto-defined enum {@link VideoMaterialType} internally. Following cross-product would reflect the mappings
     * between the two.
     */
    public static final ImmutableBiMap<ContentType, VideoMaterialType> PLAYERS_CONTENT_TYPES = ImmutableBiMap.<ContentType, VideoMaterialType>builder()
            .put(ContentType.Trailer, VideoMaterialType.Trailer)
            .put(ContentType.Feature, VideoMaterialType.Feature)
            .put(ContentType.LiveStreaming, VideoMaterialType.LiveStreaming)
            .put(ContentType.External, VideoMaterialType.External)
            .build();
    static {
        // Validates that every ContentType has a mapping.
        Preconditions2.checkFullKeyMapping(ContentType.class, PLAYERS_CONTENT_TYPES);
    }

    /**
     * The inverse mapping from {@link #PLAYERS_CONTENT_TYPES}.
     */
    public static final Map<VideoMaterialType, ContentType> PLAYERS_CONTENT_TYPES_INVERSE = ImmutableMap.<VideoMaterialType, ContentType>builder()
            .putAll(PLAYERS_CONTENT_TYPES.inverse())
            .put(VideoMaterialType.ValueAdded, ContentType.Feature)                 // VideoMaterialType.ValueAdded maps ContentType.Feature in Players
            .build();

    /**
     * Translates from Players {@code ContentType} to Proto {@code VideoMaterialType}.
     * @param contentType Players {@link ContentType}
     * @return Corresponding {@link VideoMaterialType} or null if no such type exists.
     */
    public static VideoMaterialType fromPlayersContentType(ContentType contentType) {
        // A null argument throws NullPointerException here rather than returning null.
        Preconditions.checkNotNull(contentType, "contentType");
        // Returns null only for a ContentType that is not a key of the bimap.
        // VideoMaterialType.ValueAdded is never returned, because it exists only in the inverse
        // map.
        return PLAYERS_CONTENT_TYPES.get(contentType);
    }

    /**
     * Checks if the given {@link VideoMaterialType} is Live.
     * @param videoMaterialType VideoMaterialType to check if it is live.
     * @return {@code true} if it is live. {@code false} otherwise.
     */
    public static boolean isLive(final VideoMaterialType videoMaterialType){
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");

        // External counts as live alongside LiveStreaming. Trailer, Feature, ValueAdded and every
        // other type are not live.
        return videoMaterialType == VideoMaterialType.External || videoMaterialType == VideoMaterialType.LiveStreaming;
    }

    /**
     * Translates from Proto {@link VideoMaterialType} to Players {@link ContentType}
     * @param videoMaterialType the {@link VideoMaterialType} to translate
     * @return the corresponding {@link ContentType} or null if no such type exists.
     */
    public static ContentType toPlayersContentType(final VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        // Both ValueAdded and Feature map to ContentType.Feature, so a round trip is lossy:
        // ValueAdded comes back from fromPlayersContentType as Feature. Types in neither map
        // return null.
        return PLAYERS_CONTENT_TYPES_INVERSE.get(videoMaterialType);
    }
}
