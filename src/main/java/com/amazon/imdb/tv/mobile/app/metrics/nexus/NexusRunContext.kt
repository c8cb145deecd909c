/*
 * Supplies Nexus with run-wide context: app, customer, device, marketplace, OS and session values.
 * These are read from an IdentityManager taken from the app's Dagger component at construction.
 * Customer, device and session fall back to NOT_AVAILABLE when missing, and the session also does
 * so when its lookup throws. The marketplace instead falls back to the supported locale's
 * marketplace. Construction adds the instance to IdentityManagerUpdater's listener list, and
 * updateContext notifies listeners given to addListener in order.
 */
package com.amazon.imdb.tv.mobile.app.metrics.nexus

import android.os.Build
import com.amazon.client.metrics.nexus.RunContext
import com.amazon.client.metrics.nexus.RunContextListener
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil

/**
 * An implementation of the Nexus [RunContext] interface.
 *
 */
internal class NexusRunContext : RunContext {
    /**
     * Kept in insertion order; adding the same listener twice makes it notified twice.
     */
    private val contextListenerList = ArrayList<RunContextListener>()
    /**
     * A public var, so it can be replaced after construction. Each getter checks
     * isIdentityManagerInitialized before reading it.
     */
    lateinit var identityManager: IdentityManager

    init {
        // Register in the singleton to be notified when the internal identity manager instance is updated.
        IdentityManagerUpdater.identityManagerListeners.add(this)
        // The cast throws ClassCastException if the app component is not a DaggerAppComponent,
        // which aborts construction.
        identityManager = (MainApplication.instance.appComponent as DaggerAppComponent).providesIdentityManagerProvider.get()
    }

    override fun getAppName() = "com.amazon.imdb.tv.mobile.app"

    /**
     * Fixed version string, the same release as in NexusCollector's app version.
     */
    override fun getAppVersion() = "1.18.0"

    override fun getCustomerId(): String {
        // A null directedId means no signed-in user, and the customer id becomes NOT_AVAILABLE.
        return if (isIdentityManagerInitialized() && identityManager.directedId != null) {
            identityManager.directedId!!.id
        } else {
            NOT_AVAILABLE
        }
    }

    override fun getDeviceId(): String {
        return if (isIdentityManagerInitialized() && identityManager.dsn != null) {
            identityManager.dsn!!.id
        } else {
            NOT_AVAILABLE
        }
    }

    override fun getDeviceModel() = Build.MODEL

    override fun getDeviceType(): String {
        return if (isIdentityManagerInitialized() && identityManager.deviceType != null) {
            identityManager.deviceType.id
        } else {
            NOT_AVAILABLE
        }
    }

    /**
     * Both an unassigned identity manager and an unavailable current marketplace fall back to the
     * supported locale's marketplace, so this never returns NOT_AVAILABLE.
     */
    override fun getMarketplaceId(): String {
        return if (isIdentityManagerInitialized()) {
            try {
                identityManager.currentMarketplace.obfuscatedMarketplaceId
            } catch (e: MarketplaceUnavailableException) {
                MarketplaceUtil.getMarketplaceByCountry(MarketplaceUtil.getSupportedLocale()).obfuscatedMarketplaceId
            }
        } else {
            MarketplaceUtil.getMarketplaceByCountry(MarketplaceUtil.getSupportedLocale()).obfuscatedMarketplaceId
        }
    }

    override fun getOsName() = OS_NAME

    /**
     * Reports the numeric SDK level, e.g. "30", not the release name.
     */
    override fun getOsVersion() = Build.VERSION.SDK_INT.toString()

    override fun getSessionId(): String {
        return if (isIdentityManagerInitialized()) {
            try {
                identityManager.sessionId.id
            } catch (e: SessionIdUnavailableException) {
                NOT_AVAILABLE
            }
        } else {
            NOT_AVAILABLE
        }
    }

    /**
     * True once the lateinit property is assigned, which the init block does unless the Dagger
     * lookup throws.
     */
    fun isIdentityManagerInitialized() = ::identityManager.isInitialized

    /**
     * Calls each registered listener synchronously, in the order it was added.
     */
    override fun updateContext() {
        for (listener in contextListenerList) {
            listener.onContextUpdate()
        }
    }

    override fun addListener(listener: RunContextListener) {
        contextListenerList.add(listener)
    }

    companion object {
        /**
         * Placeholder returned by the identity getters when a value cannot be supplied.
         */
        const val NOT_AVAILABLE = "NOT_AVAILABLE"
        const val OS_NAME = "androidOS"
    }
}
