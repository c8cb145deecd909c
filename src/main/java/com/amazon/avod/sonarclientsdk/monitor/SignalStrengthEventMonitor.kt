/*
 * While registered, adds each signal-strength event from the bus to the shared aggregator.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.event.SignalStrengthEvent
import com.google.common.eventbus.Subscribe

class SignalStrengthEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {
    @Subscribe
    fun handleSignalStrengthEvent(event: SignalStrengthEvent) {
        getAggregator().add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                SignalStrengthEvent::class.java,
            )
        }
    }
}
