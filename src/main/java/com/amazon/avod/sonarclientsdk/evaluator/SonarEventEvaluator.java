/*
 * Evaluates incoming events against the internal context, using collaborators supplied in one
 * call: the event bus, the conditions processor provider, the actions processor, the reporter and
 * the configuration.
 */
package com.amazon.avod.sonarclientsdk.evaluator;

import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.event.SonarEvent;
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext;
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor;
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;

public interface SonarEventEvaluator {

    void initialize(SonarEventBus eventBus, SonarInternalContext internalContext, ConditionsProcessorProvider conditionsProcessorProvider, ActionsProcessor actionsProcessor, SonarReporter reporter, SonarConfigInterface configInterface);

    /**
     * The context is passed on every call here, not only at initialize, and each event yields a
     * boolean result, while process takes the context alone with no event.
     */
    boolean handleEvent(SonarEvent event, SonarInternalContext internalContext);

    void process(SonarInternalContext internalContext);
}
