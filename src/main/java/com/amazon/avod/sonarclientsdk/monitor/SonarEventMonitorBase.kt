/*
 * Gives every monitor an idempotent enable and disable that register it on the event bus or remove
 * it. It also gives them a shared aggregator and a reflective lookup that turns a monitor class
 * into the device metrics it serves. process only ensures registration and removeInstance only
 * unregisters.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.aggregator.EventAggregator
import com.amazon.avod.sonarclientsdk.aggregator.SonarEventAggregator
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.pvsonaractionservice.metricType

abstract class SonarEventMonitorBase(val eventBus: SonarEventBus) : SonarEventMonitor {
    /**
     * Guards enable and disable so repeated calls don't register the handler twice or unregister
     * one that isn't registered.
     */
    var isEnabled = false

    override fun disable() {
        if (!isEnabled) {
            return
        }
        eventBus.unregisterEventBusHandler(this)
        isEnabled = false
    }

    override fun enable() {
        if (isEnabled) {
            return
        }

        eventBus.registerEventBusHandler(this)
        isEnabled = true
    }

    override fun getAggregator(): SonarEventAggregator {
        // Every monitor shares this one aggregator instance.
        return EventAggregator.INSTANCE
    }

    override fun process(sonarContext: SonarInternalContext) {
        // Only makes sure the monitor is registered; the context isn't read.
        enable()
    }

    override fun removeInstance() {
        disable()
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        // Do nothing by default, derived classes can override with preference update specific code
    }

    companion object: SonarEventMonitor.SonarEventMonitorCompanionObject {
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return EMPTY_SET
        }

        fun getProcessedDeviceMetricsByClass(monitorClass: Class<out SonarEventMonitorBase>): Collection<metricType> {
            val eventClasses: Collection<Class<out SonarEvent>>
            try {
                val method = monitorClass.getMethod("getProcessedEventClasses")
                eventClasses = method.invoke(null) as Collection<Class<out SonarEvent>>
            } catch (ex: Exception) {
                return getProcessedEventClasses().flatMap { SonarEvent.getDeviceMetricsByEventClass(it) }.toSet()
            }
            return eventClasses.flatMap { SonarEvent.getDeviceMetricsByEventClass(it) }.toSet()
        }

        private val EMPTY_SET: Set<Class<out SonarEvent>> = setOf()
    }
}
