package com.amazon.avod.media.playback;

/**
 * Used to indicate whether or not video assets were streamed, were all pre-downloaded for
 * playback, whether all assets were pre-loaded (pre-fetched) but not pre-downloaded, the video
 * is cached, the video is partially cached or the video played is part of a prestarted session
 */
public enum PlaybackDataSource {
    /**
     * This suggests that the video played is part of a prestarted session.
     */
    SESSION_PRESTARTED,

    /**
     * This suggests that the prestarted session played for this video had all of its video
     * assets in the cache for instant playback.
     */
    FULLY_CACHED_SESSION_PRESTARTED,

    /**
     * This suggests that the video assets for the playback session are all in cache for instant
     * playback.
     */
    FULLY_CACHED,

    /**
     * This suggests that all of the video assets except audio are in cache for playback.
     */
    FULLY_CACHED_NO_AUDIO,

    /**
     * This suggests that the assets for the playback session are only partially cached.
     */
    PARTIALLY_CACHED,

    /**
     * This suggests that video assets are streamed.
     */
    STREAMING,

    /**
     * This suggests that video assets are pre-downloaded for playback.
     */
    DOWNLOADED,

    /**
     * This suggests that video assets are pre-initialized.
     */
    STREAMING_PREINITIALIAZED,

    /**
     * This suggests that video assets are pre-initialized.
     */
    DOWNLOADED_PREINITIALIZED,
}
