package com.amazon.video.sdk.player

import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.util.Preconditions2
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableBiMap
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet

/**
 * This enumerates the player's content types. Specifically, it maps the
 * values of ContentType that are relevant to the player to [VideoType];
 * [ContentType.External] is excluded.
 */
val PLAYERS_CONTENT_TYPES: ImmutableBiMap<ContentType, VideoType> = Preconditions2.checkFullKeyMappingWithBlacklist(
    ContentType::class.java,
    ImmutableBiMap.of(
        ContentType.Feature, VideoType.VOD,
        ContentType.Trailer, VideoType.Trailer,
        ContentType.LiveStreaming, VideoType.Live,
    ),
    ImmutableSet.of(ContentType.External)
)

/**
 * The inverse of a bimap maps each VideoType back to exactly one ContentType; the copy exposes it
 * as a plain Map.
 */
val PLAYERS_CONTENT_TYPES_INVERSE: Map<VideoType, ContentType> = ImmutableMap.builder<VideoType, ContentType>().putAll(PLAYERS_CONTENT_TYPES.inverse()).build()

/**
 * Map [VideoType] to [ContentType].
 */
fun toPlayersContentType(videoType: VideoType): ContentType {
    Preconditions.checkNotNull(videoType, "videoType")
    // A VideoType with no entry falls back to Feature instead of failing.
    return PLAYERS_CONTENT_TYPES_INVERSE[videoType] ?: ContentType.Feature
}
