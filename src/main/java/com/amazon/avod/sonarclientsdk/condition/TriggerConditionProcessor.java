/*
 * Pairs an id with a predicate: process returns whether the given event satisfies the given
 * trigger condition.
 */
package com.amazon.avod.sonarclientsdk.condition;

import com.amazon.avod.sonarclientsdk.event.SonarEvent;
import com.amazon.pvsonaractionservice.TriggerCondition;

/**
 * Decides whether an event meets a trigger condition of the kind named by its id.
 */
public interface TriggerConditionProcessor {
    String getId();

    boolean process(SonarEvent event, TriggerCondition triggerCondition);
}
