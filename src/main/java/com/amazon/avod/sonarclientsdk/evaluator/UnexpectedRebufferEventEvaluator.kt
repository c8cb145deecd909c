package com.amazon.avod.sonarclientsdk.evaluator

import android.annotation.SuppressLint

import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.event.UnexpectedRebufferEvent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.avod.sonarclientsdk.report.SonarReporter
import com.google.common.eventbus.Subscribe

/**
 * Creates a UnexpectedRebufferEventEvaluator instance that listens to
 * UnexpectedRebufferEvent from the event bus.
 */
@SuppressLint("VisibleForTests")
class UnexpectedRebufferEventEvaluator : AbstractSonarEventEvaluator() {

    /**
     * Initializes dependencies for the UnexpectedRebufferEventEvaluator.
     *
     * UnexpectedRebufferEventEvaluator receives unexpected rebuffer event from the event bus.
     *
     * @param sonarEventBus  The Sonar event bus.
     * @param sonarContext   The Sonar context.
     * @param conditionsProcessorProvider The [ConditionsProcessorProvider]
     * @param actionsProcessor    The SonarActionsProcessor.
     * @param sonarReporter       The Sonar network reporter.
     * @param sonarConfig         The Sonar configuration.
     */
    override fun initialize(sonarEventBus: SonarEventBus, sonarContext: SonarInternalContext, conditionsProcessorProvider: ConditionsProcessorProvider,
                            actionsProcessor: ActionsProcessor, sonarReporter: SonarReporter, sonarConfig: SonarConfigInterface) {
        // Registration comes first, so events can arrive before sonarContext is set; receiveEvent
        // checks for that.
        sonarEventBus.registerEventBusHandler(this)
        // This must be set before super.initialize, which reports a metric through sonarContext.
        // Reading the lateinit field unset would throw.
        this.sonarContext = sonarContext
        this.sonarConfig = sonarConfig
        super.initialize(sonarEventBus, sonarContext, conditionsProcessorProvider, actionsProcessor, sonarReporter, sonarConfig)
    }

    /**
     * Received UnexpectedRebufferEvent.
     *
     * @param event [UnexpectedRebufferEvent]
     */
    @Subscribe
    fun receiveEvent(event: UnexpectedRebufferEvent) {
        // Unlike the network outage evaluator, no config flag gates this handler. Only an unset
        // context stops it.
        if (this::sonarContext.isInitialized) {
            super.handleEvent(event, sonarContext)
        }
    }

    /**
     * This is the key used to fetch this evaluator's condition processors from the provider.
     */
    override val triggerEventId = "UnexpectedRebufferEvent"

    override lateinit var sonarContext: SonarInternalContext

    override lateinit var sonarConfig: SonarConfigInterface

    override val sonarCounterMetric: MetricComponents = MetricComponents.REBUFFER_EVALUATOR

    companion object {

        /**
         * Sole instance.
         */
        lateinit var INSTANCE: SonarEventEvaluator

    }

    /**
     * Each construction overwrites INSTANCE, so it holds the most recently created evaluator.
     */
    init {
        INSTANCE = this
    }
}
