/*
 * Describes one unexpected rebuffer as a Rebuffer-type SonarEvent. It holds a RebufferType, two
 * stall and readiness flags, and audio and video buffer and position readings in nanoseconds. The
 * companion's metric set is empty, and deconstruct is inherited from SonarEvent, which returns an
 * empty map. As a result, none of these fields appear in the deconstructed metrics.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.pvsonaractionservice.metricType

class UnexpectedRebufferEvent(
    timestampInNanoseconds: Long,
    val rebufferType: RebufferType,
    val isRendererStall: Boolean,
    val isContentReady: Boolean,
    val playHeadNanos: Long,
    val availableVideoBufferNanos: Long,
    val availableAudioBufferNanos: Long,
    val lastVideoPlayerPositionNanos: Long,
    val lastVideoContentPositionNanos: Long,
    val lastAudioPlayerPositionNanos: Long,
    val lastAudioContentPositionNanos: Long
) : SonarEvent(SonarEventType.Rebuffer, timestampInNanoseconds) {

    companion object : SonarEventCompanionObject {
        const val id: String = "UnexpectedRebufferEvent"

        private val DEVICE_METRICS: Set<metricType> = setOf()

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }

    enum class RebufferType {
        RENDERER_UNDERRUN,
        VIDEO_CONTENT_UNDERRUN,
        AUDIO_CONTENT_UNDERRUN,
        UNKNOWN
    }
}
