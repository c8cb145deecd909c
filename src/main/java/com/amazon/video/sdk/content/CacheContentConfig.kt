/*
 * Bundles what to play, how to cache it and which audio streams to keep; all three are non-null
 * types.
 */
package com.amazon.video.sdk.content

import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.stream.AudioStreamMatcher

/**
 * A title to cache ahead of playing it.
 */
interface CacheContentConfig {
    val contentConfig: ContentConfig

    val cacheConfig: CacheConfig

    /**
     * Audio streams to cache, best first.
     */
    val audioStreamMatchers: List<AudioStreamMatcher>
}
