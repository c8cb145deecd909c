/*
 * Adds each manifest acquisition event from the Sonar event bus to the inherited aggregator, and
 * declares ManifestAcquisitionEvent as its only processed class.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.event.ManifestAcquisitionEvent
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class ManifestAcquisitionEventMonitor(eventBus: SonarEventBus) : SonarEventMonitorBase(eventBus) {

    @Subscribe
    fun handleManifestAcquisitionEvent(event: ManifestAcquisitionEvent) {
        aggregator.add(event)
    }

    companion object : SonarEventMonitor.SonarEventMonitorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> = setOf(ManifestAcquisitionEvent::class.java)
    }
}
