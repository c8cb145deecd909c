/*
 * Matches a Rebuffer event against the unexpected-buffer-exhaustion trigger condition. process is
 * true only when both the event type and the condition id match, so a Rebuffer paired with any
 * other condition yields false.
 */
package com.amazon.avod.sonarclientsdk.condition

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.pvsonaractionservice.TriggerCondition
import com.amazon.pvsonaractionservice.triggerConditionType

/**
 * Checks whether a Rebuffer has occurred for an unexpected buffer exhaustion condition
 */
class BufferExhaustionConditionProcessor : TriggerConditionProcessor {
    override fun getId(): String = processorId

    override fun process(event: SonarEvent, triggerCondition: TriggerCondition): Boolean {
        return event.type == SonarEventType.Rebuffer &&
               triggerCondition.id == triggerConditionType.UNEXPECTED_BUFFER_EXHAUSTION
    }

    companion object {
        /**
         * getId returns this value, which comes from the same enum that process compares against.
         */
        val processorId: String = triggerConditionType.UNEXPECTED_BUFFER_EXHAUSTION.value
    }
}
