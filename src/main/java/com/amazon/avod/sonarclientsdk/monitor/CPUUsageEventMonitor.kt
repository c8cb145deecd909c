/*
 * Adds each CPU usage event from the Sonar event bus to the inherited aggregator, and declares
 * CPUUsageEvent as its single processed event class.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.event.CPUUsageEvent
import com.google.common.eventbus.Subscribe

class CPUUsageEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    /**
     * Guava dispatches by the parameter type, so only CPUUsageEvent posts and their subtypes reach
     * this method.
     */
    @Subscribe
    fun handleCPUUsageEvent(event: CPUUsageEvent) {
        aggregator.add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(CPUUsageEvent::class.java)
    }
}
