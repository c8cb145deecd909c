package com.amazon.avod.playback.smoothstream.diagnostics

import com.amazon.avod.media.TimeSpan

/**
 * The CDN graph's point: bandwidth, latency and QoE value aggregated over the current CDN.
 */
class AggregatedDataPoint(
    timeStamp: TimeSpan,
    @JvmField val aggregatedBandwidthBps: Int,
    @JvmField val aggregatedLatencyMillis: Int,
    @JvmField val qoeValue: Float
) : DataPoint(timeStamp)
