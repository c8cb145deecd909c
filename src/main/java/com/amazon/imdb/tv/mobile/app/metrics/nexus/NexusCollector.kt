/*
 * Turns each ARTNative metric Event into a cylavio MobileApp record and hands it to a Nexus event
 * recorder as customer-linkable data. recordEvent fills the session, customer, marketplace and
 * device fields from the IdentityManager, putting readable placeholder text in place of missing
 * values. It then adds device and app details and the DeeplinkManager's ref tag. When the event
 * carries a JSON "data" entry, it also copies page and action details from it. The recorder and
 * Jackson mapper are created once per collector and reused for every event, and failures while
 * building or recording are logged and counted.
 */
package com.amazon.imdb.tv.mobile.app.metrics.nexus

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import android.os.Build
import com.amazon.artnative.metrics.ARTNativeMetricCollector
import com.amazon.artnative.metrics.Event
import com.amazon.client.metrics.nexus.MetadataType
import com.amazon.client.metrics.nexus.NexusEventRecorder
import com.amazon.client.metrics.nexus.RecorderConfig
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.identity.identity.DirectedId
import com.amazon.imdb.tv.mobile.app.constants.PlatformConstants
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.bugsnag.android.Bugsnag
import com.fasterxml.jackson.databind.ObjectMapper
import cylavio.MobileApp
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.slf4j.Logger
import java.util.UUID

/**
 * NexusCollector class. An android app interface to emit metrics to a (Trusted) Nexus.
 *
 * @property context Android context
 * @property identityManager Identity Manager instance
 * @property metricsLogger Metrics Logger instance
 * @property deeplinkManager Deeplink Manager providing the Nexus ref tag
 * @constructor Creates an instance of NexusCollector
 */
class NexusCollector(
    context: Context,
    private val identityManager: IdentityManager,
    private val metricsLogger: MetricsLogger,
    private val deeplinkManager: DeeplinkManager
) : ARTNativeMetricCollector {

    private val logger: Logger by piiAwareLogger()
    /**
     * One recorder per collector, configured from the context with the same "imdb-tv" producer
     * name the records carry.
     */
    private val recorder = NexusEventRecorder.get(RecorderConfig.newBuilder(context, "imdb-tv").build())
    private val mapper = ObjectMapper()

    override fun recordEvent(event: Event) {
        // Read once, before the try, so an exception here reaches the caller. The same value
        // drives the customer id and the wording of every placeholder.
        val directedId = identityManager.directedId
        try {
            // Each record gets a fresh random message id and a UTC ISO-8601 timestamp taken when
            // the event is recorded.
            val mobileApp = MobileApp.newBuilder()
                .setProducerId("imdb-tv")
                .setSchemaId("cylavio.MobileApp.4")
                .setMessageId(UUID.randomUUID().toString())
                .setTimestamp(ISODateTimeFormat.dateTime().withZoneUTC().print(DateTime()))
                .setAppSessionId(identityManager.appSessionId.id)
                .setAmazonSessionId(
                    try {
                        identityManager.sessionId.id
                    } catch (e: SessionIdUnavailableException) {
                        // A missing session does not stop the record; the field gets placeholder
                        // text instead. For example, with no signed-in user it reads "Unavailable
                        // due to user not signed in".
                        logger.error("Error fetching session id: ", e)
                        getReasonForNullOrException(directedId)
                    }
                )
                .setGarfieldSessionId(
                    try {
                        identityManager.garfieldSessionId.id
                    } catch (e: SessionIdUnavailableException) {
                        logger.error("Error fetching garfield session id", e)
                        getReasonForNullOrException(directedId)
                    }
                )
                .setCustomerId(
                    directedId?.id ?: "Unavailable due to user not signed in"
                )
                .setIsAnonymous(false)

            // If the current marketplace is unavailable, the marketplace for the supported locale
            // is used instead of leaving the field unset.
            try {
                mobileApp.setMarketplaceId(identityManager.currentMarketplace.obfuscatedMarketplaceId)
            } catch (e: MarketplaceUnavailableException) {
                mobileApp.setMarketplaceId(
                    MarketplaceUtil.getMarketplaceByCountry(MarketplaceUtil.getSupportedLocale()).obfuscatedMarketplaceId
                )
            }
            // A null dsn or device type gets the same placeholder text as the session ids.
            mobileApp.setDeviceId(identityManager.dsn?.id ?: getReasonForNullOrException(directedId))
            mobileApp.setDeviceType(
                identityManager.deviceType?.id ?: getReasonForNullOrException(directedId)
            )
            // The device name joins manufacturer and model with a space. The app version is a
            // fixed string here rather than being read from the installed package.
            mobileApp
                .setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")
                .setDeviceOs(PlatformConstants.OS_VERSION)
                .setAppVersion("8005510(1.18.0)")
            mobileApp.setRefTag(deeplinkManager.getNexusReftag())

            // Page and action fields are set only when the event has a "data" key. Malformed JSON
            // makes readValue throw into the outer catch, so nothing is recorded for that event.
            if (event.data.containsKey("data")) {
                // If the key maps to null, data stays null and the four fields below are set to
                // null.
                val data = event.data["data"]?.let {
                    mapper.readValue(it, NexusMetricData::class.java)
                }

                mobileApp.setPageType(data?.pageType)
                mobileApp.setPageSubType(data?.pageSubType)
                mobileApp.setImpressions(data?.impressions)
                mobileApp.setAction(data?.Action)

                // The breadcrumb names the action and page just sent, so later Bugsnag reports
                // show the last Nexus event.
                val breadCrumbString = data.let {
                    "Sending metric to Nexus. ActionType: ${it?.Action?.type}, ActionName: ${it?.Action?.name}," +
                        " pageType: ${it?.pageType}, pageSubType: ${it?.pageSubType}"
                }

                Bugsnag.leaveBreadcrumb(breadCrumbString)
            }
            // Exceptions from build or record fall into the catch below, so no partial record is
            // sent.
            val builtApp = mobileApp.build()
            logger.debug("Nexus MobileApp record: {}", builtApp.toString())
            recorder.record(builtApp, MetadataType.CUSTOMER_LINKABLE)
        } catch (e: Exception) {
            logger.error("Failed to emit Nexus metric: ", e)
            // Counted by exception class, e.g. an IllegalArgumentException becomes
            // "FailedToEmitNexusMetric_IllegalArgumentException".
            metricsLogger.recordOECounterMetric("FailedToEmitNexusMetric_${e.javaClass.simpleName}")
        }
    }

    /**
     * Picks the placeholder text. A null directed id means no signed-in user; otherwise the value
     * was missing for another reason.
     */
    private fun getReasonForNullOrException(directedId: DirectedId?) =
        if (directedId == null) {
            "Unavailable due to user not signed in"
        } else {
            "Unavailable due to an error"
        }

    /**
     * Identifier this collector reports to the ARTNative metrics layer.
     */
    override fun getName(): String = "NEXUS_COLLECTOR"
}
