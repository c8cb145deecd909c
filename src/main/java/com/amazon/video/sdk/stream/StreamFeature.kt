/*
 * Exposes the audio and timed text stream groups, either of which may be null, and lets a caller
 * make one stream of each group active.
 */
package com.amazon.video.sdk.stream

import com.amazon.video.sdk.Feature

/**
 * Stream feature interface.
 */
interface StreamFeature : Feature {
    val audioStreams: AudioStreamGroup?

    /**
     * Pairs with audioStreams, as selectActiveTimedTextStream pairs with timedTextStreams.
     */
    fun selectActiveAudioStream(audioStream: AudioStream)

    val timedTextStreams: TimedTextStreamGroup?

    fun selectActiveTimedTextStream(timedTextStream: TimedTextStream)
}
