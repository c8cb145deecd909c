package com.amazon.imdb.tv.player.model

import com.amazon.video.sdk.stream.TimedTextStream

/**
 * Data class to represent available subtitles
 *
 * @property timedTextStream Rothko defined [TimedTextStream] item
 * @property isActive Whether this stream is the currently active subtitle, or `false` otherwise
 */
public data class SubtitleOption(val timedTextStream: TimedTextStream?, val isActive: Boolean) {}
