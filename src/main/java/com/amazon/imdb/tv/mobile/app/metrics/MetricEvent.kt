/*
 * Builds operational metric events whose name ends in the current marketplace region. Constructing
 * any MetricEvent stores its IdentityManager in the companion, so the most recent instance sets
 * the marketplace for every later call.
 */
package com.amazon.imdb.tv.mobile.app.metrics

import com.amazon.imdb.tv.logging.piiAwareLogger

import com.amazon.artnative.metrics.Event
import com.amazon.artnative.metrics.EventType
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil

import org.slf4j.Logger

class MetricEvent(identity: IdentityManager) {
    companion object {
        private var identityManager: IdentityManager? = null
        private val logger: Lazy<Logger> = piiAwareLogger(this)

        fun getOperationalMetricEvent(dtid: String): Event {
            // Starts from the marketplace for the supported locale. That value stays when no
            // IdentityManager has been stored or when reading currentMarketplace throws.
            var marketplace = MarketplaceUtil.getMarketplaceByCountry(MarketplaceUtil.getSupportedLocale())
            try {
                identityManager?.let { marketplace = it.currentMarketplace }
            } catch (e: MarketplaceUnavailableException) {
                logger.value
                    .warn("MarketplaceUnavailableException: No marketplace available on IdentityManager")
            }
            // For dtid "X" and region "R" the event name is "IMDbTVMobileEvent.X.R".
            return Event(
                "IMDbTVMobileEvent." + dtid + "." + marketplace.region,
                "IMDbTVMobileApp.androidOS.8005510",
                EventType.OPERATIONAL.name
            )
        }
    }

    init {
        Companion.identityManager = identity
    }
}
