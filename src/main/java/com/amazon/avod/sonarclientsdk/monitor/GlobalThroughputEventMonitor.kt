/*
 * Adds each global throughput event from the Sonar event bus to the inherited aggregator, and
 * reports GlobalThroughputEvent as its single processed event class.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.event.GlobalThroughputEvent
import com.google.common.eventbus.Subscribe

class GlobalThroughputEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    @Subscribe
    fun handleGlobalThroughputEvent(event: GlobalThroughputEvent) {
        aggregator.add(event)
    }

    /**
     * The companion implements the shared companion interface, so this monitor's event classes can
     * be read from its class alone.
     */
    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(GlobalThroughputEvent::class.java)
    }
}
