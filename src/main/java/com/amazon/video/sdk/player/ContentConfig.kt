/*
 * Read-only description passed to Player.start and Player.load; nullable members may be left out,
 * while the token, title id, video type, session context, flags and experiences must be given.
 */
package com.amazon.video.sdk.player

/**
 * Describes the content to play and how to play it.
 */
interface ContentConfig {
    /**
     * Token that authorizes playing the title.
     */
    val playbackToken: String

    val titleId: String

    /**
     * Start position, or null for the default (live edge for live content).
     */
    val position: Long?

    val videoType: VideoType

    val dataPrivacy: DataPrivacy?

    /**
     * Session context passed on to the services and the [com.amazon.video.sdk.AuthContext].
     */
    val sessionContext: Map<String, String>

    val playbackEnvelope: PlaybackEnvelope?

    /**
     * When true, cached or downloaded copies of the title are not used.
     */
    val doNotUseStoredAssets: Boolean

    /**
     * Plain non-null flag with no default in this interface, so every implementation must choose a
     * value.
     */
    val showAds: Boolean

    val positionConfig: PositionConfig?

    val playbackExperiences: List<PlaybackExperience>
}
