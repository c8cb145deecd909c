/*
 * Handles the Minerva client's report that a metric event could not be recorded. It pulls the
 * event's name from the Android adapter, logs the failure and sends Bugsnag an exception whose
 * class matches the record status. It then bumps a counter metric keyed by that status. The
 * callback holds only the given MetricsLogger and a logger, so one instance can serve any number
 * of failed events. Exceptions raised while handling are caught, reported and counted by their
 * class name.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.minerva.exception.MinervaInvalidMetricEventException
import com.amazon.imdb.tv.mobile.app.metrics.minerva.exception.MinervaMetricException
import com.amazon.imdb.tv.mobile.app.metrics.minerva.exception.MinervaMetricSampledException
import com.amazon.imdb.tv.mobile.app.metrics.minerva.exception.MinervaMetricThrottledException
import com.amazon.minerva.client.common.api.MetricEvent
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback
import com.amazon.minerva.client.common.api.callback.MetricRecordStatus
import com.amazon.minerva.client.common.internal.android.AndroidMetricEventAdapter
import com.bugsnag.android.Bugsnag
import org.slf4j.Logger

/**
 * Implementation of MetricRecordCallback
 *
 * Callback that gets called when the client failed to record a given
 * MetricEvent object.
 *
 * @property[metricsLogger] Metrics logger used to count reporting failures
 */
internal class MinervaMetricCallback(
    private val metricsLogger: MetricsLogger
) : MetricRecordCallback {
    private val logger: Logger by piiAwareLogger()

    /**
     * Called only when recording failed, and status may be null. A null status takes the generic
     * MinervaMetricException branch and is counted as "MinervaMetricLoggingError_null".
     */
    override fun onError(status: MetricRecordStatus?, event: MetricEvent) {
        try {
            // The name is found only when the delegate is an AndroidMetricEventAdapter whose
            // key-value pairs hold "name". Any other delegate, or a missing key, yields "UNKNOWN",
            // so the lookup never throws for a null step.
            val androidName =
                (event.metricEventDelegate as? AndroidMetricEventAdapter)?.androidMetricEvent?.keyValuePairs?.get("name")
                    ?.valueAsString ?: "UNKNOWN"

            val exceptionMessage = "Failed to report Metric: $androidName"
            logger.error("$exceptionMessage due to $status")

            // INVALID_METRIC_EVENT, SAMPLED and THROTTLED each get their own exception class, so
            // Bugsnag groups them apart. Every other status shares MinervaMetricException.
            when (status) {
                MetricRecordStatus.INVALID_METRIC_EVENT -> Bugsnag.notify(MinervaInvalidMetricEventException(exceptionMessage))
                MetricRecordStatus.SAMPLED -> Bugsnag.notify(MinervaMetricSampledException(exceptionMessage))
                MetricRecordStatus.THROTTLED -> Bugsnag.notify(MinervaMetricThrottledException(exceptionMessage))
                else -> Bugsnag.notify(MinervaMetricException(exceptionMessage))
            }

            // The counter name embeds the status enum's name, e.g. THROTTLED gives
            // "MinervaMetricLoggingError_THROTTLED".
            metricsLogger.recordOECounterMetricDcmOnly("MinervaMetricLoggingError_$status")
        } catch (e: Exception) {
            // Wraps the caught exception as the cause, so Bugsnag keeps its original stack trace.
            Bugsnag.notify(MinervaMetricException(e))

            // Counted by the exception's simple class name, e.g. an IllegalStateException becomes
            // "MinervaMetricLoggingError_IllegalStateException".
            metricsLogger.recordOECounterMetricDcmOnly("MinervaMetricLoggingError_${e::class.simpleName}")
        }
    }
}
