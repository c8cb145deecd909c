package com.amazon.avod.playback.event.playback

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.playback.event.PlaybackEvent

/**
 * [PlaybackEvent] for reporting HFR quality
 */
open class HighFrameRateQualityEvent(eventTime: TimeSpan, @JvmField val description: String) : PlaybackEvent(eventTime, null)
