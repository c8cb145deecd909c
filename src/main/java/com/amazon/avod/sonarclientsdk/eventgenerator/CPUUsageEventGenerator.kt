/*
 * Produces CPU usage events once per one-second polling period. The no-argument generateEvent that
 * poll calls hands the factory's default CPU info provider to the overload, which builds the event
 * from whatever CPUInfo it is given.
 */
package com.amazon.avod.sonarclientsdk.eventgenerator

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.event.CPUUsageEvent
import com.amazon.avod.sonarclientsdk.platform.util.CPUInfo

class CPUUsageEventGenerator : AbstractEventGenerator() {

    /**
     * Companion object
     */
    companion object: SonarEventGenerator.SonarEventGeneratorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                CPUUsageEvent::class.java
            )
        }
    }

    private val pollingTimeoutInMilliseconds : Long = 1000

    override fun getPollingTimeoutInMilliseconds(): Long {
        return pollingTimeoutInMilliseconds
    }

    /**
     * A separate entry point so that a different CPUInfo source can be supplied. The default path
     * below passes the factory's own provider.
     */
    fun generateEvent(cpuInfoProvider: CPUInfo): CPUUsageEvent {
        return CPUUsageEvent.Factory.createEvent(cpuInfoProvider)
    }

    override fun generateEvent(): CPUUsageEvent {
        return generateEvent(CPUUsageEvent.Factory.cpuInfoProvider)
    }
}
