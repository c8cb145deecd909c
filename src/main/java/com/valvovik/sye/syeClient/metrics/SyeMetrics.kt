/*
 * Parses one JSON object string into a fixed, read-only set of playback statistics and can render
 * them back as JSON. The constructor reads every field once, and toString writes the same fields.
 * Both go through the same companion key constants, so the string toString produces can be passed
 * back to the constructor to rebuild an equal set of values. Nothing is mutable after
 * construction, so an instance can be shared freely once built.
 */
package com.valvovik.sye.syeClient.metrics

import com.valvovik.sye.syeClient.ISyeMetrics
import org.json.JSONObject

internal class SyeMetrics(jsonString: String) : ISyeMetrics {
    override val egressEndpoint: String
    override val pitcherGroup: String
    override val roundtripMillis: Int
    override val bitrateTotal: Int
    /**
     * Byte, packet, frames-received, thumbnail and notification totals are read as Long, while
     * millisecond and per-event counts are Int; this split must match the ISyeMetrics property
     * types.
     */
    override val bytesReceived: Long
    override val packetsReceived: Long
    override val packetsRetransmitReceived: Long
    override val packetsLost: Long
    override val packetsInvalid: Long
    override val audioDropoutMillis: Int
    override val videoFramesDropped: Int
    override val videoFramesDamaged: Int
    override val videoDecodeFailures: Int
    override val videoDivergenceMillis: Int
    override val videoFramesReceived: Long
    override val thumbnailsReceived: Long
    override val notificationsReceived: Long

    /**
     * Reads all seventeen keys from one JSONObject. A malformed string, a missing key or a value
     * getInt or getLong cannot convert throws JSONException out of the constructor, so callers get
     * either a complete instance or none.
     */
    init {
        val json = JSONObject(jsonString)
        egressEndpoint = json.getString(EGRESS_ENDPOINT)
        pitcherGroup = json.getString(PITCHER_GROUP)
        roundtripMillis = json.getInt(ROUND_TRIP_MILLIS)
        bitrateTotal = json.getInt(BITRATE_TOTAL)
        bytesReceived = json.getLong(BYTES_RECEIVED)
        packetsReceived = json.getLong(PACKETS_RECEIVED)
        packetsRetransmitReceived = json.getLong(PACKETS_RETRANSMIT_RECEIVED)
        packetsLost = json.getLong(PACKETS_LOST)
        packetsInvalid = json.getLong(PACKETS_INVALID)
        audioDropoutMillis = json.getInt(AUDIO_DROPOUT_MILLIS)
        videoFramesDropped = json.getInt(VIDEO_FRAMES_DROPPED)
        videoFramesDamaged = json.getInt(VIDEO_FRAMES_DAMAGED)
        videoDecodeFailures = json.getInt(VIDEO_DECODE_FAILURES)
        videoDivergenceMillis = json.getInt(VIDEO_DIVERGENCE_MILLIS)
        videoFramesReceived = json.getLong(VIDEO_FRAME_RECEIVED)
        thumbnailsReceived = json.getLong(THUMBNAILS_RECEIVED)
        notificationsReceived = json.getLong(NOTIFICATIONS_RECEIVED)
    }

    /**
     * Builds a fresh JSONObject on every call instead of caching, holding the same seventeen keys
     * the constructor requires, so the result is valid constructor input.
     */
    override fun toString(): String {
        val json = JSONObject()
        json.put(EGRESS_ENDPOINT, egressEndpoint)
        json.put(PITCHER_GROUP, pitcherGroup)
        json.put(ROUND_TRIP_MILLIS, roundtripMillis)
        json.put(BITRATE_TOTAL, bitrateTotal)
        json.put(BYTES_RECEIVED, bytesReceived)
        json.put(PACKETS_RECEIVED, packetsReceived)
        json.put(PACKETS_RETRANSMIT_RECEIVED, packetsRetransmitReceived)
        json.put(PACKETS_LOST, packetsLost)
        json.put(PACKETS_INVALID, packetsInvalid)
        json.put(AUDIO_DROPOUT_MILLIS, audioDropoutMillis)
        json.put(VIDEO_FRAMES_DROPPED, videoFramesDropped)
        json.put(VIDEO_FRAMES_DAMAGED, videoFramesDamaged)
        json.put(VIDEO_DECODE_FAILURES, videoDecodeFailures)
        json.put(VIDEO_DIVERGENCE_MILLIS, videoDivergenceMillis)
        json.put(VIDEO_FRAME_RECEIVED, videoFramesReceived)
        json.put(THUMBNAILS_RECEIVED, thumbnailsReceived)
        json.put(NOTIFICATIONS_RECEIVED, notificationsReceived)
        return json.toString()
    }

    /**
     * These keys are shared by parsing and serialization; renaming one changes both the key read
     * and the key written.
     */
    companion object {
        private const val EGRESS_ENDPOINT = "egressEndpoint"
        private const val PITCHER_GROUP = "pitcherGroup"
        private const val ROUND_TRIP_MILLIS = "roundtripMillis"
        private const val BITRATE_TOTAL = "bitrateTotal"
        private const val BYTES_RECEIVED = "bytesReceived"
        private const val PACKETS_RECEIVED = "packetsReceived"
        private const val PACKETS_RETRANSMIT_RECEIVED = "packetsRetransmitReceived"
        private const val PACKETS_LOST = "packetsLost"
        private const val PACKETS_INVALID = "packetsInvalid"
        private const val AUDIO_DROPOUT_MILLIS = "audioDropoutMillis"
        private const val VIDEO_FRAMES_DROPPED = "videoFramesDropped"
        private const val VIDEO_FRAMES_DAMAGED = "videoFramesDamaged"
        private const val VIDEO_DECODE_FAILURES = "videoDecodeFailures"
        private const val VIDEO_DIVERGENCE_MILLIS = "videoDivergenceMillis"
        /**
         * The constant name is singular, but its key is the plural videoFramesReceived, matching
         * the property it feeds.
         */
        private const val VIDEO_FRAME_RECEIVED = "videoFramesReceived"
        private const val THUMBNAILS_RECEIVED = "thumbnailsReceived"
        private const val NOTIFICATIONS_RECEIVED = "notificationsReceived"
    }
}
