/*
 * While registered, adds each unexpected-rebuffer event from the bus to the shared aggregator.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.event.UnexpectedRebufferEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class UnexpectedRebufferEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {
    @Subscribe
    fun handleUnexpectedRebufferEvent(event: UnexpectedRebufferEvent) {
        getAggregator().add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                UnexpectedRebufferEvent::class.java,
            )
        }
    }
}
