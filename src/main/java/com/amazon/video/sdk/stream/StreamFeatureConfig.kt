/*
 * Holds two ordered matcher lists, one for audio and one for timed text.
 */
package com.amazon.video.sdk.stream

/**
 * Settings of the [StreamFeature]: the streams preferred, best first.
 */
interface StreamFeatureConfig {
    val preferredAudioStreams: List<AudioStreamMatcher>

    val preferredTimedTextStreams: List<TimedTextStreamMatcher>
}
