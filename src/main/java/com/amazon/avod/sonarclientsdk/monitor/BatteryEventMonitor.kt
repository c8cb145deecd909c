/*
 * Adds each battery event from the Sonar event bus to the aggregator inherited from the base
 * class, and declares BatteryEvent as the only event class it processes.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.event.BatteryEvent
import com.google.common.eventbus.Subscribe

class BatteryEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    @Subscribe
    fun handleBatteryEvent(event: BatteryEvent) {
        aggregator.add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(BatteryEvent::class.java)
    }
}
