package com.amazon.imdb.tv.mobile.app.util

import com.amazon.imdb.tv.Marketplace
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class MarketplaceUtilTest {
    /** A device set to German in Germany gets the German marketplace. */
    @Test
    fun germanLocaleInGermanyGetsTheGermanMarketplace() {
        assertEquals(Marketplace.DE, MarketplaceUtil.getMarketplaceByCountry(Locale("de", "DE")))
    }
}
