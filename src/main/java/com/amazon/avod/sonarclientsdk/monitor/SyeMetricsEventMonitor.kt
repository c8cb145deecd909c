/*
 * While registered, adds each Sye metrics event from the bus to the shared aggregator.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.event.SyeMetricsEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class SyeMetricsEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {
    @Subscribe
    fun handleSyeMetricsEvent(event: SyeMetricsEvent) {
        getAggregator().add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                SyeMetricsEvent::class.java,
            )
        }
    }
}
