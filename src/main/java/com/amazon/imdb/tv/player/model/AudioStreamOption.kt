package com.amazon.imdb.tv.player.model

import com.amazon.video.sdk.stream.AudioStream

/**
 * Data class to represent available audio streams
 *
 * @property audioStream Rothko defined [AudioStream] item
 * @property isActive Whether this stream is the currently active audio stream, or `false` otherwise
 */
public data class AudioStreamOption(val audioStream: AudioStream?, val isActive: Boolean) {}
