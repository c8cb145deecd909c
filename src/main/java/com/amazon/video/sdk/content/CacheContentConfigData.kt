/*
 * Pairs the content to cache with its cache settings and the audio stream matchers used to choose
 * its tracks.
 */
package com.amazon.video.sdk.content

import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.stream.AudioStreamMatcher

data class CacheContentConfigData (
    override val contentConfig: ContentConfig,
    override val cacheConfig: CacheConfig,
    override val audioStreamMatchers: List<AudioStreamMatcher>
) : CacheContentConfig
