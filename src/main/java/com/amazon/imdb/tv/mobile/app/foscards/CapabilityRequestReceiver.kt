/*
 * Answers two broadcast actions, the app's own package replacement and a capability request, by
 * sending PlatformConstants.deviceCapabilityIntent, but only when there is a directedId and the
 * PFM and COR from IdentityManager map to a Marketplace and Country that MarketplaceUtil lists as
 * supported. onReceive first pulls its collaborators from the application's Dagger component. It
 * then does the lookups in a GlobalScope coroutine on the IO dispatcher, so onReceive itself
 * returns at once. Each early exit records a counter metric through MetricsLogger naming the
 * reason.
 */
package com.amazon.imdb.tv.mobile.app.foscards

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.amazon.imdb.tv.Country
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.CountryOfResidenceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.PreferredMarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.constants.PlatformConstants
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A BroadcastReceiver that receives intents after FoS package replacements, as well as intents
 * asking this app to share its device capabilities.
 */
class CapabilityRequestReceiver : BroadcastReceiver() {
    /**
     * Coroutines launched in GlobalScope are not cancelled when onReceive returns, so the lookups
     * outlive the receiver call.
     */
    private val coroutineScope = GlobalScope
    private val coroutineDispatcher = Dispatchers.IO

    private val logger by piiAwareLogger()

    // Action of the intent asking this app for its device capabilities.
    private val REQUEST_CAPABILITIES_INTENT = "com.amazon.device.REQUEST_CAPABILITIES"

    // Dependencies of the receiver, taken from the app component in onReceive
    lateinit var identityManager: IdentityManager
    /**
     * These lateinit fields are reassigned on every onReceive before the coroutine reads them.
     */
    lateinit var deeplinkManager: DeeplinkManager
    lateinit var metricsLogger: MetricsLogger

    override fun onReceive(context: Context, intent: Intent) {
        // Take the dependencies from the MainApplication's appComponent
        val appComponent = (context.applicationContext as MainApplication).appComponent as DaggerAppComponent
        deeplinkManager = appComponent.providesDeeplinkManagerProvider.get()
        identityManager = appComponent.providesIdentityManagerProvider.get()
        metricsLogger = appComponent.metricsLoggerProvider.get()

        // IdentityManager calls run on the IO dispatcher rather than on the thread that delivered
        // the broadcast.
        coroutineScope.launch(coroutineDispatcher) {
            try {
                // A null directedId ends the work before COR or PFM are read.
                identityManager.directedId ?: run {
                    metricsLogger.recordOECounterMetric("ReceivedBroadcastNoCustomerId")
                    return@launch
                }

                // COR is fetched before PFM, so a COR failure jumps to its catch without calling
                // getPFM.
                val cor = identityManager.getCOR()
                val pfm = identityManager.getPFM()
                logger.info("PFM from MAP is $pfm and COR from MAP is $cor")

                // firstOrNull yields null when no entry's id equals pfm, and the same holds for
                // cor below. Either null ends the work at the next check.
                val supportedMarketplace =
                    Marketplace.values().firstOrNull { it.obfuscatedMarketplaceId == pfm }
                val supportedCountry = Country.values().firstOrNull { it.corValue == cor }

                if (supportedMarketplace == null || supportedCountry == null) {
                    logger.info(
                        "No matching Marketplace found for $pfm or no matching country found for $cor. Ignoring intent..."
                    )
                    metricsLogger.recordOECounterMetric("NoMatchingMarketplaceOrCountryFound")
                    return@launch
                }

                logger.info(
                    "PFM Marketplace: $supportedMarketplace and COR Country: $supportedCountry"
                )

                // Both values must be in their supported lists. If either is missing,
                // BroadcastFromUnsupportedMarketplace is counted, even when only the country
                // fails.
                if (MarketplaceUtil.SUPPORTED_MARKETPLACE.contains(supportedMarketplace) &&
                    MarketplaceUtil.SUPPORTED_COUNTRIES.contains(supportedCountry)
                ) {
                    // Any other action matches neither branch, so nothing is sent and no metric is
                    // recorded.
                    when (intent.action) {
                        Intent.ACTION_MY_PACKAGE_REPLACED -> {
                            logger.info("Package Replaced. Sending capabilities broadcast")
                            context.sendBroadcast(PlatformConstants.deviceCapabilityIntent)
                        }
                        REQUEST_CAPABILITIES_INTENT -> {
                            logger.info(
                                "Package Capabilities Requested. Sending capabilities broadcast"
                            )
                            context.sendBroadcast(PlatformConstants.deviceCapabilityIntent)
                        }
                    }
                } else {
                    metricsLogger.recordOECounterMetric("BroadcastFromUnsupportedMarketplace")
                }
            } catch (e: PreferredMarketplaceUnavailableException) {
                // Only these two exception types are caught. Each logs, records its own counter
                // and drops the intent.
                logger.error(
                    "exception thrown when getting PFM from MAP, ignoring the intent...",
                    e
                )
                metricsLogger.recordOECounterMetric("PfmUnavailableInBroadcastReceiver")
                return@launch
            } catch (e: CountryOfResidenceUnavailableException) {
                logger.error("exception thrown when getting COR from MAP, ignoring the intent", e)
                metricsLogger.recordOECounterMetric("CorUnavailableInBroadcastReceiver")
                return@launch
            }
        }
    }
}
