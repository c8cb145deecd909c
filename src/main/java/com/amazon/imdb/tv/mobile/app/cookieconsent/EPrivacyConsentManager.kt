package com.amazon.imdb.tv.mobile.app.cookieconsent

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import android.content.SharedPreferences
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import org.slf4j.Logger

/**
 * Wrapper class for interacting with consent data
 *
 */
class EPrivacyConsentManager(private val context: Context) {
    private val logger: Logger by piiAwareLogger()

    /**
     * Used only when a stored value reads as null.
     */
    private val DEFAULT_CONSENT_DATA = EPrivacyConsentData(false, "", "")
    val consentDataSharedPreferences: SharedPreferences = context.getSharedPreferences("cookieConsent", Context.MODE_PRIVATE)

    /**
     * Retrieves the ePrivacy consent data from the shared preferences cache.
     * If any value is missing, we will return consent data with no GDRP flag and empty consent string values
     *
     * @return The ePrivacy consent data from the cache
     */
    fun getEPrivacyConsent(): EPrivacyConsentData {
        // Keys must match exactly what the consent writer stores, including the "isGDRPREnabled"
        // spelling.
        val shouldProcessFlags = consentDataSharedPreferences.getString("isGDRPREnabled", "false")
        // A missing consent string yields the text "false", not the empty string that
        // DEFAULT_CONSENT_DATA uses.
        val ePrivacyConsentAVL = consentDataSharedPreferences.getString("ePrivacyConsentAVL", "false")
        val ePrivacyConsentGVL = consentDataSharedPreferences.getString("ePrivacyConsentGVL", "false")

        return if (shouldProcessFlags == null || ePrivacyConsentAVL == null || ePrivacyConsentGVL == null) {
            logger.info("Null value was returned when fetching the cache - returning default value")
            DEFAULT_CONSENT_DATA
        } else {
            logger.info("Non-null value was returned when fetching the cache - returning new value")
            // toBoolean is true only for "true" in any case. GVL is passed before AVL, the reverse
            // of the read order.
            EPrivacyConsentData(shouldProcessFlags.toBoolean(), ePrivacyConsentGVL, ePrivacyConsentAVL)
        }
    }

    companion object
}
