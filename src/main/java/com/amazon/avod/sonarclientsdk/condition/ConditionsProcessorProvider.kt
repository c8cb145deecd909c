/*
 * Maps event-name strings to the condition processors that evaluate them. The map is filled once
 * in init with one processor per key.
 */
package com.amazon.avod.sonarclientsdk.condition

class ConditionsProcessorProvider {

    private val conditionProcessors = mutableMapOf<String, Set<TriggerConditionProcessor>>()

    private val bufferExhaustionConditionProcessor = BufferExhaustionConditionProcessor()
    private val networkOutageEventConditionProcessor = NetworkOutageEventConditionProcessor()

    init {
        conditionProcessors["UnexpectedRebufferEvent"] = mutableSetOf(bufferExhaustionConditionProcessor)
        conditionProcessors["NetworkOutageEvent"] = mutableSetOf(networkOutageEventConditionProcessor)
    }

    /**
     * Lookup is case-sensitive. An unknown name returns a new empty set instead of null, so
     * callers can iterate without a null check.
     */
    fun getConditionsProcessorForSonarEvent(event: String): Set<TriggerConditionProcessor> {
        return if (conditionProcessors.containsKey(event)) {
            conditionProcessors[event]!!
        } else {
            mutableSetOf()
        }
    }
}
