/*
 * Reports how long a manifest took to acquire as a Manifest-type SonarEvent. deconstruct exposes
 * that duration under the single MANIFEST_ACQUISITION_TIME key.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.pvsonaractionservice.metricType

class ManifestAcquisitionEvent(
    val manifestAcquisitionTimeInMilliseconds:Long
) : SonarEvent(SonarEventType.Manifest, manifestAcquisitionTimeInMilliseconds) {

    companion object : SonarEventCompanionObject {
        private val DEVICE_METRICS: Set<metricType> = setOf(
            metricType.MANIFEST_ACQUISITION_TIME
        )

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }

    override fun deconstruct(): Map<metricType, Any> {
        val map = hashMapOf<metricType, Any>()

        for (metric in DEVICE_METRICS) {

            val value: Any = when(metric) {
                // The value is passed through as given, with no unit conversion, unlike the
                // nanosecond-based events.
                metricType.MANIFEST_ACQUISITION_TIME -> manifestAcquisitionTimeInMilliseconds

                else -> 0L
            }

            map[metric] = value
        }

        return map
    }
}
