package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.pvsonaractionservice.metricType
import java.util.concurrent.TimeUnit

/**
 * The SonarEvent class is the base class used as the base API for publishing Sonar events.
 */
open class SonarEvent(
    private val type: SonarEventType,
    val timestampInNanoseconds: Long
) : com.amazon.avod.sonarclientsdk.SonarEvent, Comparable<SonarEvent> {

    /**
     * Wall-clock milliseconds scaled to nanoseconds, so these timestamps are always whole
     * multiples of 1,000,000.
     */
    constructor(type: SonarEventType) : this(type, TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()))

    companion object : SonarEventCompanionObject {
        private val EMPTY_LIST = setOf<metricType>()

        @JvmStatic
        override fun getDeviceMetrics() = EMPTY_LIST

        /**
         * Returns a collection of metricType based on the event class's getDeviceMetrics() call,
         * or an empty set if that call fails.
         */
        fun getDeviceMetricsByEventClass(eventClass: Class<out SonarEvent>): Collection<metricType> {
            return try {
                // @JvmStatic on a companion puts a static getDeviceMetrics on the event class, and
                // getDeclaredMethod sees only that exact class; a subclass without its own
                // companion method falls into the catch.
                val companionObject = eventClass.getDeclaredMethod("getDeviceMetrics")
                // For a static method the receiver argument is ignored.
                @Suppress("UNCHECKED_CAST")
                companionObject.invoke(0) as Collection<metricType>
            } catch (e: Exception) {
                // Any failure, whether the method is missing or the cast fails, yields the empty
                // set.
                SonarEvent.getDeviceMetrics()
            }
        }
    }

    /**
     * Maps the telemetry held by this instance to metricType keys.
     *
     * Subclasses supply the mapping for the metrics they carry.
     */
    open fun deconstruct(): Map<metricType, Any> {
        return hashMapOf<metricType, Any>()
    }

    override fun getTimestampInNanos(): Long {
        return timestampInNanoseconds
    }

    override fun getType(): com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType {
        return type
    }

    /**
     * Orders by timestamp, breaking ties by type, so the result is 0 only when both match.
     */
    override fun compareTo(event: SonarEvent): Int {
        val c = this.getTimestampInNanos().compareTo(event.getTimestampInNanos())
        val t = this.getType().compareTo(event.getType())
        return if(c == 0) t else c
    }
}
