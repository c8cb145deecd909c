package com.amazon.avod.sonarclientsdk.evaluator

import com.amazon.avod.sonarclientsdk.aggregator.EventAggregator
import com.amazon.avod.sonarclientsdk.condition.ConditionsProcessorProvider
import com.amazon.avod.sonarclientsdk.condition.TriggerConditionProcessor
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.active.ActionsProcessor
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.avod.sonarclientsdk.report.SonarReporter
import com.amazon.pvsonaractionservice.Action
import com.amazon.pvsonaractionservice.ActionGroup
import com.amazon.pvsonaractionservice.ActionGroupReport
import com.amazon.pvsonaractionservice.ActionReport
import com.amazon.pvsonaractionservice.AnalyzeRequest
import com.amazon.pvsonaractionservice.Trigger
import com.amazon.pvsonaractionservice.TriggerCondition
import com.amazon.pvsonaractionservice.TriggerReport
import com.google.common.collect.ImmutableList

import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Implementation of [SonarEventEvaluator].
 */
abstract class AbstractSonarEventEvaluator : SonarEventEvaluator {

    /**
     * Initializes dependencies and processes containers from bootstrap response.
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
        // The three dependencies are assigned before any other step because the later steps and
        // every event read them through isInitialized checks.
        this.actionsProcessor = actionsProcessor
        this.sonarReporter = sonarReporter
        this.conditionsProcessorProvider = conditionsProcessorProvider
        // Condition processors are mapped only in process, so until process runs, every trigger
        // evaluates to false.
        populateActionGroups(sonarContext)
        // This reads the subclass's sonarContext, so a subclass must set it before calling this
        // method.
        reportMetric(ComponentMethod.INITIALIZE)
    }

    override fun process(sonarContext: SonarInternalContext) {
        // Map entries are only added or overwritten, never removed, so ids missing from a newer
        // response stay mapped.
        populateConditionIdToProcessorMap()
        populateActionGroups(sonarContext)
        reportMetric(ComponentMethod.PROCESS)
    }

    /**
     * Entry of packaging condition results and build trigger container.
     *
     * @param event  [SonarEvent]
     * @param sonarContext   The Sonar context.
     *
     * @return true if event consumed.
     */
    override fun handleEvent(event: SonarEvent, sonarContext: SonarInternalContext): Boolean {
        // There is one report per matching trigger, in the order of the response's trigger list.
        val triggerReports = ArrayList<TriggerReport>()
        // With no bootstrap response, no trigger is checked and nothing is sent.
        sonarContext.bootstrapResponse?.let {
            for (trigger in it.triggers) {
                if (processTriggerConditions(trigger, event)) {
                    triggerReports.add(createTriggerReport(trigger))
                }
            }
        }
        // A request is built only when at least one trigger matched, and it is sent only if a
        // reporter was set.
        if (!triggerReports.isEmpty()) {
            val request = createAnalyzeRequest(triggerReports)
            if (this::sonarReporter.isInitialized) {
                sonarReporter.process(request)
            }
        }
        // This is true whether or not any trigger matched or a report was sent.
        return true
    }

    /**
     * Create [TriggerReport].
     *
     * @param trigger [Trigger]
     *
     * @return The [TriggerReport]
     */
    fun createTriggerReport(trigger: Trigger): TriggerReport {
        val builder = TriggerReport.Builder()
        builder.id = trigger.id
        // Start time is taken before the history snapshot and the action processing, and end time
        // after them. The span therefore covers the work done for this trigger.
        builder.startTimeUTC = System.currentTimeMillis()
        // This is a snapshot of the history at this moment; later aggregation does not change this
        // report.
        builder.metricHistories = ImmutableList.copyOf(EventAggregator.INSTANCE.metricHistory)
        val actionGroupReports = ArrayList<ActionGroupReport>()
        for (actionGroupId in trigger.actionGroupIds) {
            // Group ids with no entry in the map are skipped, so a report can hold fewer groups
            // than the trigger lists.
            val report = actionGroupIdToActionsMap[actionGroupId]?.let { processActionGroups(it) }
            if (report != null) {
                actionGroupReports.add(report)
            }
        }
        builder.endTimeUTC = System.currentTimeMillis()
        builder.actionGroupReports = ImmutableList.copyOf(actionGroupReports)
        return builder.build()
    }

    /**
     * Create the analyze request.
     *
     * @param triggerReports The list of Trigger reports.
     *
     * @return The [AnalyzeRequest].
     */
    private fun createAnalyzeRequest(triggerReports: List<TriggerReport>): AnalyzeRequest {
        val builder = AnalyzeRequest.Builder()
        // A new id is made for each request, so two sends of the same triggers never share a
        // reportId.
        builder.reportId = UUID.randomUUID().toString()
        builder.currentTimeUTC = System.currentTimeMillis()
        builder.deviceTypeId = sonarContext.deviceTypeId
        builder.deviceId = sonarContext.deviceId
        builder.appVersionName = sonarContext.appVersionName
        builder.titleId = ""
        // titleId and sessionId both default to an empty string, and each is copied only when
        // it is non-null.
        if (sonarContext.titleId != null) {
            builder.titleId = sonarContext.titleId
        }
        builder.sessionId = ""
        if (sonarContext.sessionId != null) {
            builder.sessionId = sonarContext.sessionId
        }
        builder.instructionSetId = sonarContext.bootstrapResponse.instructionSetId
        builder.playerType = sonarContext.player
        builder.sdkVersion = "1.2"
        builder.triggerReports = ImmutableList.copyOf(triggerReports)
        return builder.build()
    }

    /**
     * Analyze conditions and check if they can met currently.
     *
     * @param trigger  [Trigger]
     * @param event  [SonarEvent]
     *
     * @return true if meet conditions.
     */
    private fun processTriggerConditions(trigger: Trigger, event: SonarEvent): Boolean {
        val triggerConditionMapping = mutableMapOf<String, TriggerCondition>()
        // This is rebuilt on every call; if two conditions share an id, the later one wins.
        for (triggerCondition in sonarContext.bootstrapResponse?.triggerConditions!!) {
            triggerConditionMapping[triggerCondition.id.strValue] = triggerCondition
        }
        // One true is true
        for (triggerConditionId in trigger.`on`) {
            if (conditionIdToProcessorMap.containsKey(triggerConditionId) &&
                triggerConditionMapping[triggerConditionId] != null) {

                val triggerCondition = triggerConditionMapping[triggerConditionId]
                val result = conditionIdToProcessorMap[triggerConditionId]?.process(event, triggerCondition!!)
                if (result == true) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Fill the action group mapping.
     *
     * @param sonarContext The SonarContext.
     */
    private fun populateActionGroups(sonarContext: SonarInternalContext) {
        sonarContext.bootstrapResponse?.actionGroups?.let {
            for (actionGroup in it) {
                // If two groups share an id, the later one replaces the earlier.
                val actionGroupId = actionGroup.id.get()
                actionGroupIdToActionsMap[actionGroupId] = actionGroup
            }
        }
    }

    /**
     * Invoked action after processing a list of trigger conditions.
     *
     * This class will be provided with a list of Actions to be invoked after it
     * has decided to go ahead and execute them. The class will use the
     * SonarActionsProcessor, if that has been set.
     *
     * @param actionGroupId  The action group to use to process actions.
     * @return The [ActionGroupReport].
     */
    fun processActionGroups(actionGroupId: ActionGroup): ActionGroupReport {
        val actionReports = processActions(actionGroupId.actions.get())
        val builder = ActionGroupReport.Builder()
        builder.actionReports = actionReports
        builder.id = actionGroupId.id.get()
        return builder.build()
    }

    /**
     * Provide a list of actions to be reported back to Sonar service.
     *
     * @param actions  The actions to process.
     *
     * @return The [ImmutableList] of [ActionReport].
     */
    fun processActions(actions: ImmutableList<Action>): ImmutableList<ActionReport> {
        // Without an actions processor, each group is reported with an empty action list.
        return if (!this::actionsProcessor.isInitialized) {
            ImmutableList.of()
        } else {
            this.actionsProcessor.processAction(actions)
        }
    }

    /**
     * Populate a mapping of Condition identifiers to processors.
     *
     * Gets the Condition processors for this evaluator's trigger event from the provider.
     */
    private fun populateConditionIdToProcessorMap() {
        if (this::conditionsProcessorProvider.isInitialized) {
            // A null result from the provider leaves the existing mapping unchanged.
            conditionsProcessorProvider.getConditionsProcessorForSonarEvent(triggerEventId)?.let {
                conditionProcessors = it
                for (conditionsProcessor in it) {
                    conditionIdToProcessorMap[conditionsProcessor.getId()] = conditionsProcessor
                }
            }
        }
    }

    /**
     * Report the execution state of initialize and process.
     */
    fun reportMetric(componentMethod: ComponentMethod) {
        sonarContext.metricReporter.reportCounter(sonarCounterMetric, componentMethod)
    }


    lateinit var actionsProcessor: ActionsProcessor

    lateinit var sonarReporter: SonarReporter

    lateinit var conditionsProcessorProvider: ConditionsProcessorProvider

    val conditionIdToProcessorMap = mutableMapOf<String, TriggerConditionProcessor>()

    private var conditionProcessors: Set<TriggerConditionProcessor> = LinkedHashSet()

    val actionGroupIdToActionsMap = mutableMapOf<String, ActionGroup>()


    /**
     * Return the TriggerEvent Id for further processing.
     *
     * @return the Event Name String.
     */
    abstract val triggerEventId: String

    /**
     * Sonar internal context.
     *
     * @return the SonarInternalContext.
     */
    abstract val sonarContext: SonarInternalContext

    /**
     * Sonar config interface.
     */
    abstract val sonarConfig: SonarConfigInterface

    /**
     * Return metric for report
     */
    abstract val sonarCounterMetric: MetricComponents
}
