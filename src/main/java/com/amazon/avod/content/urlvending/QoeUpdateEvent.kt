/*
 * Captures the aggregator's current QoE readings once, at construction, into read-only fields.
 * Rates in bits per second are converted to kilobits, while millisecond and count fields are
 * copied as they are. The fields are then joined into a compact "key:value" string capped at 200
 * characters.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.util.DataUnit

/**
 * Class QoeUpdateEvent holds a snapshot of QoE values and a compact string form of them.
 */
class QoeUpdateEvent(eventTimeStamp: TimeSpan, qoeValue: Float, qoeAggregator: QoeAggregatorInterface) {
    val qoeValue = qoeValue
    /**
     * The Float kilobit result is truncated toward zero by toInt.
     */
    val bitrateKbps: Int = DataUnit.BITS.toKiloBits(qoeAggregator.bitrateBps.toFloat()).toInt()
    val frontBufferSizeMillis: Int = qoeAggregator.frontBufferSizeMillis
    /**
     * Stays a Float, unlike bitrate, so valueStr can show it with two decimals.
     */
    val bandwidthChangeKbps = DataUnit.BITS.toKiloBits(qoeAggregator.bandwidthChangeBps.toFloat())
    val latencyChangeMillis: Int = qoeAggregator.latencyChangeMillis
    val manifestLatencyChangeMillis: Int = qoeAggregator.manifestLatencyChangeMillis
    val timeSpentBufferingMillis: Int = qoeAggregator.timeSpentBufferingMillis
    val numOfBufferingEvent: Int = qoeAggregator.numOfBufferingEvent
    val bandwidthKbps = DataUnit.BITS.toKiloBits(qoeAggregator.bandwidthBps.toFloat())
    val latencyMillis: Int = qoeAggregator.latencyMillis
    val manifestLatencyMillis: Int = qoeAggregator.manifestLatencyMillis
    val valueStr: String
    
    init {
        // Fields are joined in a fixed order, and floats are formatted to two decimals; a qoeValue
        // of 3.14159 yields "QoE:3.14,".
        val untruncatedValueStr = String.format("QoE:%.2f,", qoeValue) + "bitrate:" + bitrateKbps + ",buffer:" + frontBufferSizeMillis + "," + String.format("BWChange:%.2f,", bandwidthChangeKbps) + "LATChange:" + latencyChangeMillis + ",mLATChange:" + manifestLatencyChangeMillis + ",tsb:" + timeSpentBufferingMillis + ",count:" + numOfBufferingEvent + "," + String.format("BW:%.2f,", bandwidthKbps) + "LAT:" + latencyMillis + ",mLAT:" + manifestLatencyMillis
        val maxLength = 200
        // This takes the smaller of the length and 200, so a 230-character string loses its last
        // 30 characters (the LAT and mLAT end), while shorter strings are kept whole.
        val endIndex = if (untruncatedValueStr.length < maxLength) untruncatedValueStr.length else maxLength
        this.valueStr = untruncatedValueStr.substring(startIndex = 0, endIndex = endIndex)
    }

    companion object
}
