package com.amazon.imdb.tv.mobile.app.contact

import android.webkit.CookieManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException

/**
 * Uses the WebKit CookieManager class to set cookies on the domain of the current marketplace,
 * using the IdentityManager to swap out the TLD to match the market
 */
class CantileverCookieManager(
    private val identityManager: IdentityManager,
    private val cookieManager: CookieManager
) {

    /**
     * getCurrentMarketplace can throw MarketplaceUnavailableException; it propagates and no cookie
     * is set.
     */
    @Throws(MarketplaceUnavailableException::class)
    fun setCookie(name: String, value: String?) {
        // The leading dot scopes the cookie to the marketplace domain and its subdomains.
        val site = ".${identityManager.getCurrentMarketplace().domain}"
        // Name and value are joined unescaped, with no path, expiry or other attributes.
        val cookie = "${name}=${value}"

        cookieManager.setCookie(site, cookie)
    }
}
