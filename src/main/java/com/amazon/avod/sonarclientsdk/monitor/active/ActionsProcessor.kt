package com.amazon.avod.sonarclientsdk.monitor.active

import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpMonitor
import com.amazon.avod.sonarclientsdk.monitor.active.ping.PingMonitor
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.pvsonaractionservice.Action
import com.amazon.pvsonaractionservice.ActionReport
import com.google.common.collect.ImmutableList

/**
 * Handles actions from a ping by delegating the actions to the appropriate monitors.
 */
class ActionsProcessor(private val httpMonitor: HttpMonitor, private val pingMonitor: PingMonitor) {
    /**
     * Metric reporting is skipped, not failed, when initialize has not been called yet.
     */
    private fun reportMetric(method: ComponentMethod) {
        if (this::sonarContext.isInitialized) {
            sonarContext.metricReporter.reportCounter(MetricComponents.ACTION_PROCESSOR, method)
        }
    }

    private lateinit var sonarContext: SonarInternalContext
    fun initialize(sonarContext: SonarInternalContext) {
        this.sonarContext = sonarContext
    }

    /**
     * Receive a list of actions from a ping message and call the appropriate
     * monitors in order to fulfill the action.
     *
     * @param actions actions to fulfill
     * @return List of completed Action Reports
     */
    fun processAction(actions: List<Action>): ImmutableList<ActionReport> {
        reportMetric(ComponentMethod.PROCESS)
        val actionReports = ArrayList<ActionReport>()
        // An action carrying both http and ping yields two reports, http first, and one with
        // neither yields none. The result is therefore not indexed by the input list and can be
        // shorter or longer than it.
        for (action in actions) {
            if (action.http.isPresent) {
                val httpAction = action.http.get()
                actionReports.add(httpMonitor.act(httpAction, sonarContext))
            }
            if (action.ping.isPresent) {
                val pingAction = action.ping.get()
                actionReports.add(pingMonitor.act(pingAction, sonarContext))
            }
        }
        return ImmutableList.copyOf(actionReports)
    }
}
