/*
 * Adds each fragment acquisition event from the Sonar event bus to the inherited aggregator, and
 * reports FragmentAcquisitionEvent as its only processed class.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.FragmentAcquisitionEvent
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class FragmentAcquisitionEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    @Subscribe
    fun handleFragmentAcquisitionEvent(event: FragmentAcquisitionEvent) {
        aggregator.add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(FragmentAcquisitionEvent::class.java)
    }
}
