/*
 * Turns each ARTNative Event into a Minerva MetricEvent and passes it to the Minerva client
 * wrapper, with a callback tied to MetricsLogger. Every metric carries predefined device fields,
 * fixed app version and platform strings, the form factor and the marketplace id, followed by the
 * event's counters or timers. Any exception while building or sending is reported to Bugsnag and
 * counted on the DCM collector alone.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context

import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.Event
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.metrics.minerva.MinervaMetricsManager
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.minerva.exception.MinervaMetricException
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.minerva.client.common.api.MetricEvent
import com.amazon.minerva.client.common.api.Predefined
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback
import com.bugsnag.android.Bugsnag

import org.slf4j.Logger

class MinervaCollector(
    context: Context,
    private val minervaMetricsManager: MinervaMetricsManager,
    private val metricsLogger: MetricsLogger
) :
    ARTNativeMetricCollector {
    private val callback: MetricRecordCallback =
        MinervaMetricCallback(metricsLogger = metricsLogger)
    /**
     * Defaults to the marketplace for the supported locale. It is public and can be reassigned,
     * and each recorded event reads its value at that moment.
     */
    var marketplace: Marketplace =
        MarketplaceUtil.getMarketplaceByCountry(MarketplaceUtil.getSupportedLocale())
    /**
     * Read once at construction from a resource boolean, so later configuration changes don't
     * update it.
     */
    private var isTablet: Boolean = context.resources.getBoolean(R.bool.isTablet)

    private val logger: Lazy<Logger> = piiAwareLogger(this)

    override fun getName(): String {
        return "MINERVA_COLLECTOR"
    }

    override fun recordEvent(event: Event) {
        try {
            val metricEvent = MetricEvent(
                "MINERVA_GROUP_ID_PLACEHOLDER",
                "MINERVA_SCHEMA_ID_PLACEHOLDER",
            )
            // Add predefined values
            metricEvent.addPredefined(Predefined.MODEL)
            metricEvent.addPredefined(Predefined.DEVICE_TYPE)
            metricEvent.addPredefined(Predefined.COUNTRY_OF_RESIDENCE)

            // Add custom values
            metricEvent.addString("appVersion", "1.18.0")
            metricEvent.addString("appVersionCode", "8005510")
            metricEvent.addString("buildPlatform", "androidOS")
            metricEvent.addString(
                "deviceFormFactor",
                if (isTablet) {
                    DeviceFormFactor.Tablet.name
                } else {
                    DeviceFormFactor.Phone.name
                }
            )

            metricEvent.addString("marketplaceId", marketplace.obfuscatedMarketplaceId)

            // Counters come first: timers are added only when the event has no counters. An event
            // with neither is still sent with only the common fields.
            if (event.counters.isNotEmpty()) {
                event.counters.forEach { (name, value) ->
                    logger.value.debug("Logging metric for $name")
                    metricEvent.apply {
                        addString("name", name)
                        addDouble("value", value)
                    }
                }
            } else if (event.timers.isNotEmpty()) {
                event.timers.forEach { (name, value) ->
                    logger.value.debug("Logging metric for $name")
                    metricEvent.apply {
                        addString("name", name)
                        addDouble("value", value.toDouble())
                    }
                }
            }

            minervaMetricsManager.minervaClientWrapper.recordEvent(metricEvent, callback)
        } catch (e: Exception) {
            Bugsnag.notify(MinervaMetricException(e))
            metricsLogger.recordOECounterMetricDcmOnly("MinervaMetricLoggingError_${e::class.simpleName}")
        }
    }
}
