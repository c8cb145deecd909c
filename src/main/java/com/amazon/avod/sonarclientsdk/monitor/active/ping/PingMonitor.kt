/*
 * Sends ping actions aimed at the gateway to GatewayPing and wraps the PingResult in an
 * ActionReport that echoes the action's id, host and timeout. Actions for any other host are not
 * run.
 */
package com.amazon.avod.sonarclientsdk.monitor.active.ping

import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.active.ActiveMonitor
import com.amazon.pvsonaractionservice.ActionReport
import com.amazon.pvsonaractionservice.PingAction
import com.amazon.pvsonaractionservice.PingActionReport
import com.amazon.pvsonaractionservice.PingResult
import com.amazon.pvsonaractionservice.pingHosts

class PingMonitor(private val gatewayPing: GatewayPing) :
        ActiveMonitor<PingAction, ActionReport> {
    override fun act(action: PingAction, sonarContext: SonarInternalContext): ActionReport {
        // The host must be present, because get() on an absent Optional throws.
        if (action.host.get() == pingHosts.GATEWAY) {
            return createPingActionReport(
                    action,
                    gatewayPing.act(action, sonarContext))
        }
        // This report has no ping part set.
        return ActionReport.Builder().build()
    }

    private fun createPingActionReport(action: PingAction,
                                       pingResult: PingResult): ActionReport {
        return ActionReport.Builder().apply {
            ping = PingActionReport.Builder().apply {
                id = action.id
                // orNull turns the Optional into the nullable value the builder takes.
                host = action.host.orNull()
                timeoutMs = action.timeoutMs
                // The this qualifier keeps the parameter from shadowing the builder property.
                this.pingResult = pingResult
            }.build()
        }.build()
    }
}
