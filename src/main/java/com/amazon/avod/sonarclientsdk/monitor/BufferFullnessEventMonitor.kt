/*
 * Adds each buffer fullness event it receives to the inherited aggregator, and reports
 * BufferFullnessEvent as its single processed event class.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.BufferFullnessEvent
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class BufferFullnessEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    @Subscribe
    fun handleBufferFullnessEvent(event: BufferFullnessEvent) {
        aggregator.add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(BufferFullnessEvent::class.java)
    }
}
