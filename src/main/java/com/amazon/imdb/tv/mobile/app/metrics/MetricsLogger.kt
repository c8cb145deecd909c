/*
 * Records engagement events and operational counter and timer events through the
 * ARTNativeMetricsManager. Construction registers the IdentityManager with MetricEvent, so
 * operational events built here use its marketplace. Each operational event is named after the
 * device type id.
 */
package com.amazon.imdb.tv.mobile.app.metrics

import android.util.Log

import com.amazon.artnative.dcmmetricscollector.DCMCollector
import com.amazon.artnative.metrics.Event
import com.amazon.artnative.metrics.EventType
import com.amazon.artnative.metrics.TimerMetric
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager

class MetricsLogger(private val artNativeMetricsManager: ARTNativeMetricsManager, identityManager: IdentityManager) {
    /**
     * Worked out on first use and then cached; if the device type or its id is null, a fixed
     * string is used instead.
     */
    val deviceTypeId: String by lazy {
        identityManager.getDeviceType()?.id ?: "DEVICE_TYPE_ID_PLACEHOLDER"
    }

    init {
        // Operational events take their marketplace from this identity once the app context set it.
        MetricEvent(identityManager)
    }

    fun getAndStartOETimerMetric(metricName: String): TimerMetric {
        val timer = TimerMetric(metricName)
        // Sets the start only while it is still 0.0, because the stop method treats 0.0 as a timer
        // that is not running.
        if (timer.startTime == 0.0) {
            timer.startTime = System.currentTimeMillis().toDouble()
        }
        return timer
    }

    fun recordEngagmentMetric(
        data: String
    ) {
        val event = Event("IMDbTVMobileEvent", "IMDbTVMobileApp.androidOS.8005510", EventType.ENGAGEMENT.name)
        event.data.put("data", data)
        recordMetric(event)
    }

    fun recordMetric(event: Event) {
        artNativeMetricsManager.recordEvent(event)
    }

    fun recordOECounterMetric(metricName: String) {
        val event = MetricEvent.getOperationalMetricEvent(deviceTypeId)
        event.addCounter(metricName, 1.0)
        recordMetric(event)
    }

    fun recordOECounterMetricDcmOnly(metricName: String) {
        // Takes the first DCM collector registered for operational events. If there is none, the
        // event is built and then dropped without notice, and the other registered collectors are
        // always bypassed.
        val dcmCollector = artNativeMetricsManager.getCollectors(EventType.OPERATIONAL).find {
            it is DCMCollector
        } as? DCMCollector

        val event = MetricEvent.getOperationalMetricEvent(deviceTypeId)
        event.addCounter(metricName, 1.0)
        dcmCollector?.recordEvent(event)
    }

    fun stopAndRecordOETimerMetric(timerMetric: TimerMetric) {
        val events = arrayOf(MetricEvent.getOperationalMetricEvent(deviceTypeId))
        // Adds the elapsed milliseconds, e.g. a start at 1000 and a stop at 1500 adds 500. It then
        // resets the start, so a second stop logs an error and records the unchanged total.
        if (timerMetric.startTime > 0) {
            timerMetric.totalTime += (System.currentTimeMillis() - timerMetric.startTime)
            timerMetric.startTime = 0.0
        } else {
            Log.e("ARTNativeMetrics", "Trying to stop a timer without starting it.")
        }
        for (event in events) {
            event.timers.remove(timerMetric.name)
            event.addTimer(timerMetric.name, timerMetric.totalTime)
        }
        recordMetric(events[0])
    }
}
