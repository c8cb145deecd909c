package com.amazon.avod.sonarclientsdk.platform

import com.amazon.avod.media.framework.event.SingleThreadedEventDispatcher
import com.amazon.avod.sonarclientsdk.SonarEvent

/**
 * A single-threaded event bus that only accepts [SonarEvent]s.
 */
class SonarEventBus : SingleThreadedEventDispatcher(EVENT_BUS_NAME) {

    /**
     * Anything that is not a SonarEvent, including null, throws IllegalArgumentException instead
     * of being dispatched.
     */
    override fun postEvent(event: Any?) {
        // ensure that only SonarEvents are posted
        if (event !is SonarEvent) {
            throw IllegalArgumentException("incompatible object posted")
        } else {
            super.postEvent(event)
        }
    }

    companion object {
        const val EVENT_BUS_NAME = "SonarEventBus"
    }
}
