/*
 * Records one fragment download as an Acquisition-type SonarEvent, with its throughput, size,
 * timing, and CDN and origin names. Latency and download time arrive in nanoseconds and are kept
 * only as truncated milliseconds. The companion lists five metric keys, and deconstruct reads each
 * key's value from the matching property. A key added to the set therefore also needs a when
 * branch, or it maps to 0.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.pvsonaractionservice.metricType
import java.util.concurrent.TimeUnit

open class FragmentAcquisitionEvent(
    timestampInNanoseconds: Long,
    val throughputInBitsPerSecond: Long,
    val sizeInBytes: Long,
    downloadTimeInNanoseconds: Long,
    latencyInNanoseconds: Long,
    val cdnName: String,
    val originName: String
) : SonarEvent(SonarEventType.Acquisition, timestampInNanoseconds) {

    companion object : SonarEventCompanionObject {
        /**
         * sizeInBytes has no key in this set, so deconstruct never emits it.
         */
        private val DEVICE_METRICS: Set<metricType> = setOf(
            metricType.NETWORK_LATENCY,
            metricType.NETWORK_THROUGHPUT,
            metricType.DOWNLOAD_TIME,
            metricType.CDN_NAME,
            metricType.ORIGIN_NAME
        )

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }

    val latencyInMillis: Long
    val downloadTimeInMillis: Long

    init {
        // For example, 1,500,000 ns of latency gives 1 ms, and anything under 1,000,000 ns gives
        // 0.
        latencyInMillis = TimeUnit.MILLISECONDS.convert(latencyInNanoseconds, TimeUnit.NANOSECONDS)
        downloadTimeInMillis = TimeUnit.MILLISECONDS.convert(downloadTimeInNanoseconds, TimeUnit.NANOSECONDS)
    }

    override fun deconstruct(): Map<metricType, Any> {
        val map = hashMapOf<metricType, Any>()

        DEVICE_METRICS.forEach { type ->

            val value: Any = when (type) {
                metricType.NETWORK_LATENCY -> latencyInMillis
                metricType.NETWORK_THROUGHPUT -> throughputInBitsPerSecond
                metricType.DOWNLOAD_TIME -> downloadTimeInMillis
                metricType.CDN_NAME -> cdnName
                metricType.ORIGIN_NAME -> originName

                else -> 0
            }

            map[type] = value
        }

        return map
    }
}
