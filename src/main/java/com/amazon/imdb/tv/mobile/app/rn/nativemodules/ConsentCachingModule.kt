package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ConsentCachingModule(
    reactApplicationContext: ReactApplicationContext,
    private val ePrivacyConsentManager: EPrivacyConsentManager
) : ReactContextBaseJavaModule(reactApplicationContext) {

    private val logger by piiAwareLogger()

    /**
     * JS finds this module under the class's simple name, so renaming the class changes the name
     * JS must use.
     */
    override fun getName() = ConsentCachingModule::class.java.simpleName

    /**
     * This method is used to cache the information regarding whether user should see the GDPR screen and if so
     * the GVL and AVL that will be stored.
     * @param gdprEnabled - Boolean to determine whether GDPR is enabled
     * @param ePrivacyConsentGVL - String containing the GVL list containing the companies that user needs to consent upon
     * @param ePrivacyConsentAVL - String containing the AVL list containing the companies that user needs to consent upon
     */
    @ReactMethod
    fun cacheConsent(gdprEnabled: Boolean, ePrivacyConsentGVL: String, ePrivacyConsentAVL: String) {
        logger.info("Caching cookie consent data")
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The flag is stored as the string "true" or "false", and readers must use these exact key
        // names.
        ePrivacyConsentManager.consentDataSharedPreferences.edit()
            .putString("isGDRPREnabled", gdprEnabled.toString())
            .putString("ePrivacyConsentGVL", ePrivacyConsentGVL)
            .putString("ePrivacyConsentAVL", ePrivacyConsentAVL)
            .apply()
    }
}
