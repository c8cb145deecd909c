/*
 * Carries one buffer-fullness reading as a Buffer-type SonarEvent and stores it as whole
 * milliseconds. The companion names the only metric key, and deconstruct maps the reading under
 * that key.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.pvsonaractionservice.metricType
import java.util.concurrent.TimeUnit

class BufferFullnessEvent(
    timestampInNanoseconds: Long,
    bufferFullnessInNanoseconds: Long
) : SonarEvent(SonarEventType.Buffer, timestampInNanoseconds) {

    companion object : SonarEventCompanionObject {
        private val DEVICE_METRICS: Set<metricType> = setOf(
            metricType.BUFFER_FULLNESS
        )

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }

    val bufferFullnessInMilliseconds: Long

    init {
        // convert truncates, so 2,999,999 ns becomes 2 ms.
        bufferFullnessInMilliseconds = TimeUnit.MILLISECONDS.convert(bufferFullnessInNanoseconds, TimeUnit.NANOSECONDS)
    }

    override fun deconstruct(): Map<metricType, Any> {
        val map = hashMapOf<metricType, Any>()

        for (metric in DEVICE_METRICS) {

            val value: Any = when(metric) {
                metricType.BUFFER_FULLNESS -> bufferFullnessInMilliseconds

                else -> 0L
            }

            map[metric] = value
        }

        return map
    }
}
