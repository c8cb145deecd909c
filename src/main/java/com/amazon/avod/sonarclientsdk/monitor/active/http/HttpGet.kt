/*
 * Runs an HTTP GET action as a speed-test download and turns the resulting download event into an
 * HttpResult. act sizes the request from the action's body limit and timeout, reports a PROCESS
 * counter, calls the request, then passes the event to buildHttpResult, which fans out to the
 * response, metrics, throughput and timeout builders. Every builder reads the same event, and
 * nanosecond durations are truncated to whole milliseconds. No state is kept between calls, and
 * the context is passed in on each call.
 */
package com.amazon.avod.sonarclientsdk.monitor.active.http

import android.annotation.SuppressLint
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.monitor.speedtest.SpeedTestDownloadEvent
import com.amazon.avod.sonarclientsdk.monitor.speedtest.SpeedTestRequest
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.pvsonaractionservice.HttpAction
import com.amazon.pvsonaractionservice.HttpMetrics
import com.amazon.pvsonaractionservice.HttpResponse
import com.amazon.pvsonaractionservice.HttpResult
import com.amazon.pvsonaractionservice.HttpTimeout
import com.amazon.pvsonaractionservice.ThroughputMetricEntry
import com.google.common.collect.ImmutableList
import java.util.concurrent.TimeUnit

@SuppressLint("VisibleForTests")
class HttpGet {
    private fun buildThroughputMetricsEntry(
        event: SpeedTestDownloadEvent
    ): ThroughputMetricEntry {
        // The throughput history has one entry covering the whole download: total bytes and time
        // to last byte.
        return ThroughputMetricEntry.Builder().apply {
            bytesReceived = event.fragmentSizeBytes
            // convert truncates, so 1,999,999 ns becomes 1 ms.
            elapsedTimeMs = TimeUnit.MILLISECONDS.convert(event.timeToLastByteInNanos,
                                                          TimeUnit.NANOSECONDS)
        }.build()
    }

    private fun buildHttpTimeout(event: SpeedTestDownloadEvent): HttpTimeout {
        return HttpTimeout.Builder().apply {
            // The timeout's elapsed time is the time to last byte, the same value as
            // timeToLastByteMs in the metrics.
            elapsedMs = TimeUnit.MILLISECONDS.convert(event.timeToLastByteInNanos,
                                                      TimeUnit.NANOSECONDS)
        }.build()
    }

    private fun buildHttpResult(event: SpeedTestDownloadEvent): HttpResult {
        return HttpResult.Builder().apply {
            response = buildHttpResponse(event)
            // Each result carries both a response and a timeout, built from the same event.
            timeout = buildHttpTimeout(event)
        }.build()
    }

    private fun buildHttpResponse(event: SpeedTestDownloadEvent): HttpResponse {
        return HttpResponse.Builder().apply {
            serverAddress = event.url
            metrics = buildHttpMetrics(event)
            // TODO: responseBody should be received body, not a stand ad message
            responseBody = "Download ${event.fragmentSizeBytes} from ${event.url}"
            responseCode = event.responseCode
            responseHeaders = event.responseHeaders
        }.build()
    }

    private fun buildHttpMetrics(event: SpeedTestDownloadEvent): HttpMetrics {
        return HttpMetrics.Builder().apply {
            timeToFirstByteMs = TimeUnit.MILLISECONDS
                .convert(event.timeToFirstByteInNanos, TimeUnit.NANOSECONDS)
            timeToLastByteMs = TimeUnit.MILLISECONDS
                .convert(event.timeToLastByteInNanos, TimeUnit.NANOSECONDS)
            bytesAcquired = event.fragmentSizeBytes
            throughputHistory = ImmutableList.of(buildThroughputMetricsEntry(event))
        }.build()
    }

    private fun reportMetric(method: ComponentMethod,
                             sonarContext: SonarInternalContext) {
        sonarContext.metricReporter.reportCounter(
                MetricComponents.HTTP_ACTIVE_MONITOR,
                method)
    }

    fun act(action: HttpAction, sonarContext: SonarInternalContext): HttpResult {
        // Kilobytes to bytes, for example a limit of 512 gives 524288 bytes.
        val sizeInBytes = action.responseBodyLimitKB.toInt() * 1024
        // The timeout goes from milliseconds to nanoseconds, so 2000 ms becomes 2,000,000,000 ns.
        // The download goes through the context's download adapter.
        val speedTestRequest = SpeedTestRequest(
                action.url,
                sizeInBytes,
                TimeUnit.NANOSECONDS.convert(action.timeoutMs.toLong(), TimeUnit.MILLISECONDS),
                sonarContext.blockingDownloadAdapter)
        // The counter is reported before call(), so it counts the attempt even if the download
        // throws.
        reportMetric(ComponentMethod.PROCESS, sonarContext)
        // The event from call() is the only input to every builder above.
        return buildHttpResult(speedTestRequest.call())
    }
}
