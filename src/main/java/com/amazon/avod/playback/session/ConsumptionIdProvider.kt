package com.amazon.avod.playback.session

/**
 * The ConsumptionIdProvider provides utility methods around consumptionId
 */
open class ConsumptionIdProvider {
    @JvmField var _consumptionId : String? = null
    @JvmField val eventMap: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * Checks if an event has already been logged for the given consumptionId and event
     */
    open fun hasLoggedEventForId(consumptionId: String?, action: String): Boolean {
        // A null or unknown consumptionId finds no set, so the check answers false.
        val set = eventMap[consumptionId]
        return set?.contains(action) ?: false
    }
}
