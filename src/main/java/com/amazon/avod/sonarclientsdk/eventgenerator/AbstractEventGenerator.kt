package com.amazon.avod.sonarclientsdk.eventgenerator

import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.SonarEventMonitorBase
import com.amazon.pvsonaractionservice.metricType

/**
 * Base class for all Event Generators
 *
 * The abstract "generateEvent" method should be overridden with a concrete generator and its
 * event-creation logic.
 * @see GlobalThroughputGenerator for an example of an Event Generator that sets up/tears down its
 * resources using the initialize/stop interfaces. The subclass should override the
 * removeInstance/updatePreferences methods if it needs to perform a similar set-up/tear-down
 */
abstract class AbstractEventGenerator : SonarEventGenerator {
    /**
     * AbstractEventGenerator companion object, which carries basic static behavior specific to
     * the Event Generator type
     */
    companion object : SonarEventGenerator.SonarEventGeneratorCompanionObject {
        const val ERROR_MESSAGE_POLLING_DISABLED = "Cannot poll while EventGenerator is disabled"

        private val EMPTY_SET: Set<Class<out SonarEvent>> = emptySet()

        /**
         * Collects the device metrics of the event classes processed by the given generator class,
         * falling back to the monitor base event classes if they cannot be looked up.
         */
        fun getProcessedDeviceMetricsByClass(monitorClass: Class<out SonarEventGenerator>):
                Collection<metricType> {
            // The static getProcessedEventClasses of the given class is called by reflection,
            // where the receiver argument is ignored. Any failure, including a null result, falls
            // back to the monitor base event classes.
            val eventClasses: Collection<Class<out SonarEvent>> = try {
                val result = monitorClass.getMethod("getProcessedEventClasses")
                        .invoke(0)
                        ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.Collection<java.lang.Class<out com.amazon.avod.sonarclientsdk.event.SonarEvent>>")
                @Suppress("UNCHECKED_CAST")
                result as Collection<Class<out SonarEvent>>
            } catch (ex: Exception) {
                SonarEventMonitorBase.getProcessedEventClasses()
            }
            // LinkedHashSet drops a metric shared by several event classes and keeps first-seen
            // order.
            val deviceMetrics = LinkedHashSet<metricType>()
            for (eventClass in eventClasses) {
                for (type in SonarEvent.getDeviceMetricsByEventClass(eventClass)) {
                    deviceMetrics.add(type)
                }
            }
            return deviceMetrics
        }

        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return EMPTY_SET
        }
    }

    /**
     * Starts disabled, so poll throws until enable is called.
     */
    var enabled = false

    /**
     * @return The polling frequency for this class
     */
    abstract fun getPollingTimeoutInMilliseconds() : Long

    override fun disable() {
        enabled = false
    }

    override fun enable() {
        enabled = true
    }

    override fun getTimeoutInMilliseconds() = getPollingTimeoutInMilliseconds()

    override fun isEnabled() = enabled

    override fun poll(): SonarEvent {
        // check throws IllegalStateException, which the controller's polling job catches and logs.
        check(enabled) { ERROR_MESSAGE_POLLING_DISABLED }
        return generateEvent()
    }

    override fun process(sonarContext: SonarInternalContext) {
        TODO("Not yet implemented")
    }

    /**
     * Removal only disables. A subclass holding resources overrides this and calls super.
     */
    override fun removeInstance() {
        disable()
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        TODO("Not yet implemented")
    }

    abstract fun generateEvent(): SonarEvent
}
