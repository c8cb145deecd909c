/*
 * Turns a CPUInfo reading into a CPU usage event. The event holds the core count, the aggregate
 * usage and the per-core usage, but deconstruct emits only the aggregate value under CPU_USAGE.
 * Factory.create reuses a single shared provider, while createEvent accepts any CPUInfo instance.
 */
package com.amazon.avod.sonarclientsdk.platform.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.util.CPUInfo
import com.amazon.pvsonaractionservice.metricType

/**
 * The SonarCPUUsage represents the usage information.
 *
 * This class captures the core count, the aggregate CPU usage and the usage per core.
 *
 */
open class CPUUsageEvent private constructor(
    val coreCount: Int,
    val aggregateCPUUsage: Int,
    val coreUsage: Array<Int?>
) : SonarEvent(SonarEventType.DeviceCPU) {
    /**
     * Keys come from DEVICE_METRICS, so coreCount and coreUsage never appear in the map.
     */
    override fun deconstruct(): MutableMap<metricType, Any> {
        val results = HashMap<metricType, Any>()

        DEVICE_METRICS.forEach {
            val value = when (it) {
                metricType.CPU_USAGE -> aggregateCPUUsage
                else -> 0
            }

            results[it] = value
        }

        return results
    }

    companion object : SonarEventCompanionObject {
        private val DEVICE_METRICS = setOf(metricType.CPU_USAGE)

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }

    abstract class Factory {
        companion object {
            /**
             * One instance is shared by every create() call, so any state CPUInfo keeps between
             * readings is shared as well.
             */
            val cpuInfoProvider = CPUInfo()
            fun create(): CPUUsageEvent {
                return createEvent(cpuInfoProvider)
            }

            fun createEvent(provider: CPUInfo): CPUUsageEvent {
                // A single getCpuUsage call supplies both the aggregate and the per-core figures,
                // so they come from the same reading. coreCount is read from the provider
                // separately.
                val cpuUsage = provider.getCpuUsage()
                return CPUUsageEvent(
                    coreCount = provider.coreCount,
                    aggregateCPUUsage = cpuUsage.aggregateCPUUsage,
                    coreUsage = cpuUsage.usagePerCore
                )
            }

        }
    }
}
