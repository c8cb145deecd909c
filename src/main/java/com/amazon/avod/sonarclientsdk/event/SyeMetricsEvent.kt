/*
 * Packages one sample of Sye session statistics as a SonarEvent and maps six of its fields to
 * metric keys in deconstruct. Packet counters come as current and previous pairs. The loss
 * percentage is computed from the differences between each pair, so callers must pass the previous
 * sample's counts alongside the current ones.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.pvsonaractionservice.metricType
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class SyeMetricsEvent(
    timestampInNanoseconds: Long,
    val currEventPacketsLost: Long,
    val prevEventPacketsLost: Long,
    val currEventPacketsReceived: Long,
    val prevEventPacketsReceived: Long,
    val roundTripInMillis: Int,
    val bitRateTotal: Int,
    val videoDivergenceInMillis: Int,
    val egressPoint: String,
    val bytesReceived: Long
) : SonarEvent(SonarEventType.SyeMetricsEvent, timestampInNanoseconds)
{ companion object : SonarEventCompanionObject {
    private val SYE_SESSION_METRICS: Set<metricType> = setOf(
        metricType.NETWORK_LATENCY,
        metricType.NETWORK_THROUGHPUT,
        metricType.PACKETS_LOST,
        metricType.PACKETS_LOST_PCT,
        metricType.VIDEO_DIVERGENCE,
        metricType.SYE_EGRESS_POINT
    )

    @JvmStatic
    override fun getDeviceMetrics(): Collection<metricType> = SYE_SESSION_METRICS
    // Fixed symbols so the formatted value can always be parsed back as a Double
    @JvmStatic
    val df = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
}

    private fun getPacketsLostPcent(): Double {
    // If no packets were received between the two samples, there is no ratio to take, so 0.0 is
    // returned instead of dividing by zero.
    if (currEventPacketsReceived - prevEventPacketsReceived == 0L )
        return 0.0
    // For example, lost going from 10 to 15 and received going from 10 to 1,010 gives 5 / 1,000 *
    // 100 = 0.5. Two lost out of three received gives 66.666..., which is formatted to 66.67.
    val pktLoss: Double = ((currEventPacketsLost - prevEventPacketsLost).toDouble() / (currEventPacketsReceived - prevEventPacketsReceived)
                * 100)
    val pktpcent = df.format(pktLoss)
    return pktpcent.toDouble()
    }

    override fun deconstruct(): Map<metricType, Any> {
    val map = hashMapOf<metricType, Any>()

    for (metric in SYE_SESSION_METRICS) {
        val value: Any = when (metric) {
            metricType.NETWORK_LATENCY -> roundTripInMillis
            metricType.NETWORK_THROUGHPUT -> bitRateTotal
            // This sends the raw current lost count, not its difference from the previous sample.
            metricType.PACKETS_LOST -> currEventPacketsLost
            metricType.PACKETS_LOST_PCT -> getPacketsLostPcent()
            metricType.VIDEO_DIVERGENCE -> videoDivergenceInMillis
            metricType.SYE_EGRESS_POINT -> egressPoint

            else -> 0
        }

        map[metric] = value
    }

    return map
}
}
