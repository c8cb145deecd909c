/*
 * Produces battery events for the polling base class, which checks the enabled flag before calling
 * generateEvent. Each event is built from the Android context supplied at construction.
 */
package com.amazon.avod.sonarclientsdk.eventgenerator

import android.content.Context
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.event.BatteryEvent

class BatteryEventGenerator(private var context: Context) : AbstractEventGenerator() {

    /**
     * Companion object
     */
    companion object: SonarEventGenerator.SonarEventGeneratorCompanionObject {
        /**
         * The static copy lets the reflective lookup in getProcessedDeviceMetricsByClass find this
         * set on the generator class itself.
         */
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                BatteryEvent::class.java,
            )
        }
    }

    private val pollingTimeoutInMilliseconds : Long = 1000

    override fun getPollingTimeoutInMilliseconds(): Long {
        return pollingTimeoutInMilliseconds
    }

    override fun generateEvent(): BatteryEvent {
        return BatteryEvent.Factory.create(context)
    }
}
