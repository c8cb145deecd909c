/*
 * Produces signal strength events every second from a NetworkConnectionManager. The inherited poll
 * builds the event from the manager's shared singleton. The overloads here take a manager as an
 * argument and apply the same enabled check, so polling a disabled generator throws
 * IllegalStateException either way.
 */
package com.amazon.avod.sonarclientsdk.eventgenerator

import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.event.SignalStrengthEvent

class SignalStrengthEventGenerator : AbstractEventGenerator() {

    /**
     * Companion object
     */
    companion object: SonarEventGenerator.SonarEventGeneratorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                SignalStrengthEvent::class.java
            )
        }
    }

    private val pollingTimeoutInMilliseconds : Long = 1000

    override fun getPollingTimeoutInMilliseconds(): Long {
        return pollingTimeoutInMilliseconds
    }

    fun poll(connectionManager: NetworkConnectionManager): SignalStrengthEvent {
        // check throws IllegalStateException with the base class message. The controller's polling
        // job catches that type and logs it.
        check(enabled) { ERROR_MESSAGE_POLLING_DISABLED }
        return generateEvent(connectionManager)
    }

    fun generateEvent(connectionManager: NetworkConnectionManager): SignalStrengthEvent {
        return SignalStrengthEvent(connectionManager)
    }

    override fun generateEvent(): SignalStrengthEvent {
        return SignalStrengthEvent(NetworkConnectionManager.SingletonHolder.sInstance)
    }
}
