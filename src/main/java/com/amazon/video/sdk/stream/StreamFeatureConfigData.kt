package com.amazon.video.sdk.stream

/**
 * [StreamFeatureConfigData] implements [StreamFeatureConfig] to provide the interface
 * implementation of `PlayerConfig.FeatureConfig.stream` feature config.
 */
internal data class StreamFeatureConfigData(
    override val preferredAudioStreams: List<AudioStreamMatcher>,

    override val preferredTimedTextStreams: List<TimedTextStreamMatcher>,
) : StreamFeatureConfig {

    /**
     * Creates a config without any preferred audio or timed text streams.
     */
    constructor() : this(
        preferredAudioStreams = emptyList(),
        preferredTimedTextStreams = emptyList()
    )
}
