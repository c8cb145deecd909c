/*
 * Matches a Network event against the network-outage trigger condition. process is true only when
 * the event type is Network and the condition id is NETWORK_OUTAGE. getId reports the enum's value
 * through processorId.
 */
package com.amazon.avod.sonarclientsdk.condition

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.pvsonaractionservice.TriggerCondition
import com.amazon.pvsonaractionservice.triggerConditionType

/**
 * Checks whether a Network event has occurred for a network outage condition
 */
class NetworkOutageEventConditionProcessor : TriggerConditionProcessor {
    override fun getId(): String = processorId

    override fun process(event: SonarEvent, triggerCondition: TriggerCondition): Boolean {
        return event.type == SonarEventType.Network &&
                triggerCondition.id == triggerConditionType.NETWORK_OUTAGE
    }

    companion object {
        val processorId: String = triggerConditionType.NETWORK_OUTAGE.value
    }
}
