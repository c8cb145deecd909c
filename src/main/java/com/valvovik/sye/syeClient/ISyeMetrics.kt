/*
 * A read-only snapshot of the counters and readings the player reports about its stream connection
 * and decoding. The byte, packet and received-item counts are Long, the other readings are Int,
 * and the endpoint and group are strings.
 */
package com.valvovik.sye.syeClient

/**
 * One snapshot of the player's network and decoding counters.
 */
interface ISyeMetrics {
    val egressEndpoint: String
    val pitcherGroup: String
    val roundtripMillis: Int
    val bitrateTotal: Int
    val bytesReceived: Long
    val packetsReceived: Long
    val packetsRetransmitReceived: Long
    val packetsLost: Long
    val packetsInvalid: Long
    val audioDropoutMillis: Int
    val videoFramesDropped: Int
    val videoFramesDamaged: Int
    val videoDecodeFailures: Int
    val videoDivergenceMillis: Int
    val videoFramesReceived: Long
    val thumbnailsReceived: Long
    val notificationsReceived: Long
}
