/*
 * Wraps the average bandwidth from a BandwidthStats object into a throughput event, and
 * deconstruct emits it under GLOBAL_THROUGHPUT. The Factory's create and createEvent produce the
 * same result, since create just delegates to createEvent.
 */
package com.amazon.avod.sonarclientsdk.platform.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.throughput.BandwidthStats
import com.amazon.pvsonaractionservice.metricType

/**
 * This class captures the global throughput, taken from the average bandwidth.
 *
 */
class GlobalThroughputEvent private constructor(
    val globalThroughput: Int
) : SonarEvent(SonarEventType.GlobalThroughput) {
    /**
     * Only GLOBAL_THROUGHPUT has a branch; any other metric added to DEVICE_METRICS would map to
     * 0.
     */
    override fun deconstruct(): MutableMap<metricType, Any> {
        val results = HashMap<metricType, Any>()

        DEVICE_METRICS.forEach {
            val value = when (it) {
                metricType.GLOBAL_THROUGHPUT -> globalThroughput
                else -> 0
            }

            results[it] = value
        }

        return results
    }

    companion object : SonarEventCompanionObject {
        private val DEVICE_METRICS = setOf(
            metricType.GLOBAL_THROUGHPUT
        )

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = setOf(metricType.GLOBAL_THROUGHPUT)
    }

    abstract class Factory {
        companion object {
            fun create(
                bwStats: BandwidthStats
            ): GlobalThroughputEvent {
                return createEvent(bwStats)
            }

            fun createEvent(
                bwStats: BandwidthStats
            ): GlobalThroughputEvent {

                // The Int is read once at construction, so later changes to bwStats do not alter
                // this event.
                return GlobalThroughputEvent(
                    globalThroughput = bwStats.avgBandwidthBps
                )
            }
        }
    }
}
