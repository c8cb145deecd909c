/*
 * Maps marketplaces, locales and marketplace ID strings to one another, and to regional
 * association handles and bookmarking URLs. The marketplace mappers return US for any input they
 * do not match.
 */
package com.amazon.imdb.tv.mobile.app.util

import com.amazon.imdb.tv.Country
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.mobile.app.IMDbTVMobileAppConstants
import java.util.Locale

object MarketplaceUtil {

    /**
     * DE is in neither set, although the mappers below can return it.
     */
    val SUPPORTED_MARKETPLACE = setOf(Marketplace.US, Marketplace.UK)
    val SUPPORTED_COUNTRIES = setOf(Country.US, Country.UK)
    private val supportedLocales = setOf(Locale.US, Locale.UK)

    /**
     * UK and DE get their own handles; every other marketplace, including US, gets the US handle.
     */
    fun getAssociationHandleValue(marketplace: Marketplace) : AssociationHandle {
        when(marketplace) {
            Marketplace.UK -> return AssociationHandle.UK
            Marketplace.DE -> return AssociationHandle.DE_AT
            else -> return AssociationHandle.US
        }

    }

    /**
     * UK and DE share the EU URL, and all others use NA.
     */
    fun getBookmarkingURL(marketplace: Marketplace) : BookmarkingURL {
        when(marketplace) {
            Marketplace.UK,Marketplace.DE -> return BookmarkingURL.EU
            else -> return BookmarkingURL.NA
        }

    }

    fun getMarketplaceByCountry(locale: Locale) : Marketplace {
        // Matching is by Locale equality, so only en_GB and de_DE match; any other locale falls
        // to US.
        return when(locale) {
            Locale.UK -> {
                Marketplace.UK
            }
            Locale.GERMANY -> {
                Marketplace.DE
            }
            else -> {
                Marketplace.US
            }
        }
    }

    /**
     * Only these two exact ID strings are recognized; any other string yields US.
     */
    fun getMarketplaceById(marketplaceId: String) : Marketplace {
        return when(marketplaceId) {
            "A1F83G8C2ARO7P" -> {
                Marketplace.UK
            }
            "A1PA6795UKMFR9" -> {
                Marketplace.DE
            }
            else -> {
                Marketplace.US
            }
        }
    }

    /**
     * Returns the device default only when it equals en_US or en_GB exactly; en_CA or fr_FR, for
     * example, fall back to DEFAULT_DEVICE_LOCALE.
     */
    fun getSupportedLocale(): Locale {
        val defaultLocale = Locale.getDefault()
        if(supportedLocales.contains(defaultLocale))
        {
            return defaultLocale
        }
        return IMDbTVMobileAppConstants.DEFAULT_DEVICE_LOCALE
    }
}
