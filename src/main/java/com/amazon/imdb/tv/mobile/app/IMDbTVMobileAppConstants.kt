package com.amazon.imdb.tv.mobile.app

import java.util.Locale

/**
 * App-wide constants.
 */
class IMDbTVMobileAppConstants {

    companion object {

        // Locale used when no device locale preference applies.
        @JvmField
        val DEFAULT_DEVICE_LOCALE: Locale = Locale.US

        // Maps a deeplink scheme prefix to the provider it came from.
        @JvmField
        val DEEPLINK_PREFIX_TO_PROVIDER_MAP = mapOf("deeplink" to "mobile", "frdeeplink" to "ftv")
    }
}
