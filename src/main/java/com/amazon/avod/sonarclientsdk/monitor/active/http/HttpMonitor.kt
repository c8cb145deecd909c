/*
 * Sends HTTP actions to HttpGet and wraps the HttpResult in an ActionReport that echoes the
 * action's id, method, timeout and url. Only GET is handled.
 */
package com.amazon.avod.sonarclientsdk.monitor.active.http

import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.active.ActiveMonitor
import com.amazon.pvsonaractionservice.ActionReport
import com.amazon.pvsonaractionservice.HttpAction
import com.amazon.pvsonaractionservice.HttpActionReport
import com.amazon.pvsonaractionservice.HttpResult
import com.amazon.pvsonaractionservice.httpMethods

class HttpMonitor(private val httpGet: HttpGet) :
        ActiveMonitor<HttpAction, ActionReport> {
    override fun act(action: HttpAction, sonarContext: SonarInternalContext): ActionReport {
        // Any other method skips the download entirely.
        if (action.method.equals(httpMethods.GET)) {
            return createHttpActionReport(
                    action,
                    httpGet.act(action, sonarContext))
        }
        // This report has no http part set.
        return ActionReport.Builder().build()
    }

    private fun createHttpActionReport(action: HttpAction,
                                       httpResult: HttpResult): ActionReport {
        return ActionReport.Builder().apply {
            http = HttpActionReport.Builder().apply {
                id = action.id
                method = action.method
                timeoutMs = action.timeoutMs
                url = action.url
                // The this qualifier is needed because the parameter of the same name would
                // otherwise shadow the builder property.
                this.httpResult = httpResult
            }.build()
        }.build()
    }
}
