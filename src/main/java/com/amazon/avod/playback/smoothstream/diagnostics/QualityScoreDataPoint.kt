package com.amazon.avod.playback.smoothstream.diagnostics

import com.amazon.avod.media.TimeSpan

/**
 * The quality score graph's point: visual quality score of a fragment and the average media bitrate.
 */
class QualityScoreDataPoint(
    timeStamp: TimeSpan,
    @JvmField val qualityScore: Double,
    @JvmField val avgMediaBitrateMbps: Float
) : DataPoint(timeStamp)
