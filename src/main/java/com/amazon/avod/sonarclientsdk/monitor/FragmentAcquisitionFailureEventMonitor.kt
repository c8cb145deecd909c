/*
 * Adds each fragment acquisition failure event to the inherited aggregator, and declares
 * FragmentAcquisitionFailureEvent as the one event class it processes.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.FragmentAcquisitionFailureEvent
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class FragmentAcquisitionFailureEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    /**
     * Despite the method name, the parameter type routes only FragmentAcquisitionFailureEvent
     * posts and their subtypes here.
     */
    @Subscribe
    fun handleFragmentAcquisitionEvent(event: FragmentAcquisitionFailureEvent) {
        aggregator.add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(FragmentAcquisitionFailureEvent::class.java)
    }
}
