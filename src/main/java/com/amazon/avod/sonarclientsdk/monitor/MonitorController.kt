/*
 * Decides which passive monitors exist, builds the event evaluators and passes lifecycle calls on
 * to them. initialize must run first: it prepares the actions processor, then creates and
 * initializes the evaluators with it. Each process call that carries a bootstrap response throws
 * away the current monitors and creates, by reflection, one monitor per class that serves a
 * requested device metric. enable, disable and updatePreferences reach only the monitors, while
 * removeInstance clears both sets.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.evaluator.NetworkOutageEventEvaluator
import com.amazon.avod.sonarclientsdk.evaluator.SonarEventEvaluator
import com.amazon.avod.sonarclientsdk.evaluator.UnexpectedRebufferEventEvaluator
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.internal.SonarInterruptibleComponent
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.report.SonarReporter
import com.amazon.pvsonaractionservice.DeviceMetric
import com.amazon.pvsonaractionservice.metricType

class MonitorController(
    config: SonarConfigInterface,
    private val sonarEventBus: SonarEventBus,
    private val conditionsProcessorProvider: ConditionsProcessorProvider,
    private val actionsProcessor: ActionsProcessor,
    private val sonarReporter: SonarReporter,
) : SonarInterruptibleComponent{

    private var sonarContext: SonarInternalContext? = null
    var passiveEventMonitors = mutableSetOf<SonarEventMonitor>()
        private set
    var evaluators = mutableSetOf<SonarEventEvaluator>()
        private set
    private val sonarConfig: SonarConfigInterface = config


    /**
     * Inverts availablePassiveMonitors into a map from metric id to the monitor classes that serve
     * it, then gathers the classes for each requested metric. If metrics A and B both map to one
     * class, the LinkedHashSet keeps one entry, in order of first request. A metric that no
     * monitor serves adds nothing.
     */
    private fun buildMonitorsSet(deviceMetrics: Collection<DeviceMetric>): Set<Class<out SonarEventMonitorBase>> {
        val reverseEventMonitors: MutableMap<metricType, MutableList<Class<out SonarEventMonitorBase>>> = mutableMapOf()
        availablePassiveMonitors.forEach { klass ->
            SonarEventMonitorBase.getProcessedDeviceMetricsByClass(klass).forEach { reverseEventMonitors.getOrPut(it) { mutableListOf() }.add(klass) }
        }

        val result: LinkedHashSet<Class<out SonarEventMonitorBase>> = LinkedHashSet()
        deviceMetrics.forEach { metric -> reverseEventMonitors[metric.id]?.forEach { result.add(it) } }
        return result
    }

    private fun instantiatePassiveMonitor(klass: Class<out SonarEventMonitor>): SonarEventMonitor {
        // Each class needs a public constructor that takes exactly one SonarEventBus, or
        // getConstructor throws.
        return klass.getConstructor(SonarEventBus::class.java).newInstance(sonarEventBus)
    }

    private fun setUpPassiveMonitors(deviceMetrics: Collection<DeviceMetric>) {
        // Old monitors are torn down first so they leave the bus before the set is replaced. The
        // base class starts each new instance unregistered, so unless a subclass registers itself,
        // new monitors get no events until enabled.
        tearDownPassiveMonitors()
        passiveEventMonitors = buildMonitorsSet(deviceMetrics).map {
                klass -> instantiatePassiveMonitor(klass)
        }.toMutableSet()
    }

    private fun tearDownEvaluators() {
        evaluators.clear()
    }

    private fun tearDownPassiveMonitors()
    {
        passiveEventMonitors.forEach {
                // removeInstance unregisters each monitor, and clearing afterwards stops a later
                // enable or disable from reaching it.
                it.removeInstance()
        }
        passiveEventMonitors.clear()
    }

    override fun disable() {
        passiveEventMonitors.forEach { it.disable() }
    }

    override fun enable() {
        passiveEventMonitors.forEach { it.enable() }
    }

    /**
     * The sonarEventBus parameter shadows the constructor property, so evaluators get this bus
     * rather than the one given to passive monitors. Calling again replaces every evaluator.
     */
    fun initialize(sonarEventBus: SonarEventBus, sonarContext: SonarInternalContext) {
        this.sonarContext = sonarContext

        // Initialize action processor first as the evaluators are initialized with it.
        actionsProcessor.initialize(sonarContext)
        evaluators = mutableSetOf(UnexpectedRebufferEventEvaluator())

        // The rebuffer evaluator is always present, and the network outage evaluator is added only
        // when this flag is set.
        if (sonarConfig.isSonarNetworkOutageTriggerEnabled) {
            evaluators.add(NetworkOutageEventEvaluator())
        }

        evaluators.forEach {
            it.initialize(sonarEventBus, sonarContext, conditionsProcessorProvider, actionsProcessor, sonarReporter, sonarConfig)
        }
    }

    override fun process(sonarContext: SonarInternalContext) {

        val bootstrapResponse = sonarContext.bootstrapResponse

        // A null bootstrap response leaves the current monitors as they are. The evaluators still
        // process the context either way.
        bootstrapResponse?.let {
            setUpPassiveMonitors(it.desiredDeviceMetrics)
        }

        evaluators.forEach { it.process(sonarContext) }
    }

    override fun removeInstance() {
        tearDownPassiveMonitors()
        // Evaluators are only dropped from the set; no teardown call reaches them.
        tearDownEvaluators()
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        // Forwards only to monitors; evaluators are not told about the new config.
        passiveEventMonitors.forEach {
            it.updatePreferences(sonarConfig)
        }
    }

    /**
     * A monitor class left out of this set is never created, whatever metrics are requested.
     */
    companion object {
        // Initialize the list of all passive monitors here
        private val availablePassiveMonitors: Set<Class<out SonarEventMonitorBase>> = setOf(
                BatteryEventMonitor::class.java,
                CPUUsageEventMonitor::class.java,
                SignalStrengthEventMonitor::class.java,
                UnexpectedRebufferEventMonitor::class.java,
                FragmentAcquisitionEventMonitor::class.java,
                FragmentAcquisitionFailureEventMonitor::class.java,
                BufferFullnessEventMonitor::class.java,
                ManifestAcquisitionEventMonitor::class.java,
                GlobalThroughputEventMonitor::class.java,
                SyeMetricsEventMonitor::class.java,
        )
    }
}
