package com.amazon.avod.sonarclientsdk.evaluator

import android.annotation.SuppressLint

import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.event.NetworkOutageEvent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.avod.sonarclientsdk.report.SonarReporter
import com.google.common.eventbus.Subscribe

/**
 * Creates a NetworkOutageEventEvaluator instance that listens to
 * NetworkOutageEvent from the event bus.
 */
@SuppressLint("VisibleForTests")
class NetworkOutageEventEvaluator : AbstractSonarEventEvaluator() {

    /**
     * Initializes dependencies for the NetworkOutageEventEvaluator.
     *
     * NetworkOutageEventEvaluator receives network outage events from the
     *event bus which are translated into triggers and are prepared for Sonar Service call.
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
        // Registration comes first, so events can arrive before the fields below are set;
        // receiveEvent guards against that.
        sonarEventBus.registerEventBusHandler(this)
        // This must be set before super.initialize, which reports a metric through sonarContext.
        // Reading the lateinit field unset would throw.
        this.sonarContext = sonarContext
        this.sonarConfig = sonarConfig
        super.initialize(sonarEventBus, sonarContext, conditionsProcessorProvider, actionsProcessor, sonarReporter, sonarConfig)
    }

    /**
     * Received Network Outage Event.
     *
     * @param event [NetworkOutageEvent]
     */
    @Subscribe
    fun receiveEvent(event: NetworkOutageEvent) {
        // The config flag is read on every event, so disabling the trigger takes effect without
        // re-initializing.
        if (this::sonarConfig.isInitialized && sonarConfig.isSonarNetworkOutageTriggerEnabled &&
            this::sonarContext.isInitialized) {
            super.handleEvent(event, sonarContext)
        }
    }

    /**
     * This is the key used to fetch this evaluator's condition processors from the provider.
     */
    override val triggerEventId = "NetworkOutageEvent"

    override lateinit var sonarConfig: SonarConfigInterface

    override val sonarCounterMetric: MetricComponents = MetricComponents.NETWORK_OUTAGE_EVALUATOR

    override lateinit var sonarContext: SonarInternalContext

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
