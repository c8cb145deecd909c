/*
 * Wraps a mobile weblab client behind the WeblabManager interface to resolve a weblab's treatment
 * as a WeblabTreatment value and to record triggers. initializeWeblabClient must run first. It
 * builds the runtime configuration and client attributes, registers every given weblab with
 * C_DEFAULT, and creates the client through the factory. Every other public method checks the
 * lateinit client with isInitialized and throws WeblabClientUnavailableException if it is unset,
 * so early calls fail with that exception rather than an uninitialized-property error. Treatment
 * strings that match no enum constant become UNKNOWN, and changing the customer id also refreshes
 * the cache.
 */
package com.amazon.imdb.tv.weblab.impl

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context

import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.identity.DirectedId
import com.amazon.imdb.tv.identity.identity.SessionId
import com.amazon.imdb.tv.identity.identity.impl.ImmutableSessionIdImpl
import com.amazon.imdb.tv.weblab.Weblab
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.WeblabTreatment
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.amazon.weblab.mobile.IMobileWeblabClient
import com.amazon.weblab.mobile.MobileWeblabClientFactory
import com.amazon.weblab.mobile.MobileWeblabTreatmentAndTriggerResult
import com.amazon.weblab.mobile.model.MobileWeblabException
import com.amazon.weblab.mobile.service.MobileWeblabDomain
import com.amazon.weblab.mobile.settings.Interval
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes
import com.amazon.weblab.mobile.settings.MobileWeblabOS
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint

import java.io.File

import org.slf4j.Logger

class WeblabManagerImpl : WeblabManager {
    /**
     * Assigned only in setWeblabClient, and every public method except initializeWeblabClient
     * checks isInitialized before touching it.
     */
    private lateinit var weblabClient: IMobileWeblabClient
    /**
     * Assigned in initializeWeblabClient and filled with each registered weblab id before the
     * client is created from it.
     */
    private lateinit var clientAttributes: MobileWeblabClientAttributes
    private val logger: Logger by piiAwareLogger()


    /**
     * Gets the treatment string in one client access and maps it to WeblabTreatment by exact,
     * case-sensitive constant name. Any string that names no constant leaves the result at UNKNOWN
     * and logs an error instead of throwing.
     */
    @Throws(WeblabClientUnavailableException::class)
    override fun getWeblabAndRecordTrigger(weblab: Weblab): WeblabTreatment {
        if (!this::weblabClient.isInitialized) {
            val logErrorMsg = "Weblab client is null, unable to get treatment and record trigger"
            logger.error(logErrorMsg)
            throw WeblabClientUnavailableException(logErrorMsg)
        } else {
            // initially set it to unknown
            var returnedTreatment = WeblabTreatment.UNKNOWN
            // The value is read through treatmentAndRecordTrigger before the enum lookup, so that
            // access happens even when the string later maps to UNKNOWN.
            val treatment: MobileWeblabTreatmentAndTriggerResult = weblabClient.getWeblab(weblab.weblabId)
                    .treatmentAndRecordTrigger as MobileWeblabTreatmentAndTriggerResult
            try {
                // if the weblab server assigned some unknown, non-null conditional treatment such as, for example, U,
                // which our model does not understand, we categorize this as unknown
                returnedTreatment = enumValueOf<WeblabTreatment>(treatment.mTreatment)
                logger.trace("Received Treatment: $returnedTreatment for weblab: $weblab")
            } catch (exception: IllegalArgumentException) {
                // returnedTreatment still holds UNKNOWN at this point, so the message reports the
                // fallback that the method returns.
                logger.error("Invalid treatment ${treatment.mTreatment} returned for weblab: $weblab. " +
                        "Returning $returnedTreatment")
            }
            return returnedTreatment

        }
    }

    /**
     * Performs the same lookup as getWeblabAndRecordTrigger but reads treatmentAssignment instead
     * of treatmentAndRecordTrigger, leaving trigger recording to recordTrigger.
     */
    @Throws(WeblabClientUnavailableException::class)
    override fun getWeblabTreatment(weblab: Weblab): WeblabTreatment {
        if (!this::weblabClient.isInitialized) {
            val logErrorMsg = "Weblab client is null, unable to get treatment"
            logger.error(logErrorMsg)
            throw WeblabClientUnavailableException(logErrorMsg)
        } else {
            // initially set it to unknown
            var returnedTreatment = WeblabTreatment.UNKNOWN
            val treatment: String =
                    weblabClient.getWeblab(weblab.weblabId).treatmentAssignment
            try {
                // if the weblab server assigned some unknown, non-null conditional treatment such as, for example, U,
                // which our model does not understand, we categorize this as unknown
                returnedTreatment = enumValueOf<WeblabTreatment>(treatment)
                logger.trace("Received Treatment: $returnedTreatment for weblab: $weblab")
            } catch (exception: IllegalArgumentException) {
                // This message leaves out the fallback, but the method still returns UNKNOWN here.
                logger.error("Invalid treatment $treatment returned for weblab: $weblab")
            }
            return returnedTreatment

        }
    }

    /**
     * Initialize the Weblab client with all the right dependencies
     */
    @Suppress("LongParameterList")
    @Throws(WeblabClientUnavailableException::class)
    override fun initializeWeblabClient(
        context: Context,
        appId: String,
        appVersion: String,
        osName: MobileWeblabOS,
        osVersion: String,
        weblabs: Set<Weblab>,
        cacheDir: File,
        sessionId: SessionId,
        marketplace: Marketplace,
        customerId: DirectedId?
    ) {

        // The runtime settings start from the library defaults for TTL, cache policy, endpoint and
        // repository type, and the repository path comes from cacheDir.
        val ttl: Interval = MobileWeblabRuntimeConfiguration.DEFAULT_TTL
        val path: String =  cacheDir.absolutePath
        val configuration: MobileWeblabRuntimeConfiguration = MobileWeblabRuntimeConfiguration(
            ttl,
            1,
            4,
            MobileWeblabRuntimeConfiguration.DEFAULT_CACHE_POLICY,
            MobileWeblabRuntimeConfiguration.DEFAULT_ENDPOINT,
            false,
            true,
            MobileWeblabRuntimeConfiguration.DEFAULT_REPOSITORY_TYPE,
            path
        )

        // These fields are set after construction, so they override the constructor arguments: the
        // endpoint changes from DEFAULT_ENDPOINT to PROD, and both at-init flags become false.
        configuration.mEndpoint = MobileWeblabServiceEndpoint.PROD
        configuration.mCleanUpAtInit = false
        configuration.mUpdateAtInit = false

        // Passes the simple name of the WeblabManager interface first, then the app and OS
        // identity, then the PROD domain.
        clientAttributes = MobileWeblabClientAttributes(
            WeblabManager::class.simpleName,
            appId,
            appVersion,
            osName,
            osVersion,
            MobileWeblabDomain.PROD
        )

        if (!this::clientAttributes.isInitialized) {
            throw WeblabClientUnavailableException("MobileWeblabClientAttributes is null")
        }
        // Each weblab in the set is registered under its id with the name of C_DEFAULT as its
        // default treatment, and an empty set registers none.
        for (weblab in weblabs)
            clientAttributes.addWeblab(weblab.weblabId, WeblabTreatment.C_DEFAULT.name)

        // The client is created last, after the attributes hold every weblab, and a null
        // customerId is passed through as null.
        setWeblabClient(
            clientAttributes,
            configuration,
            sessionId.id,
            marketplace.obfuscatedMarketplaceId,
            customerId?.id,
            context
        )
    }

    /**
     * Unlike the treatment lookups, this method neither reads nor validates a treatment, and any
     * exception from the client propagates without being wrapped.
     */
    @Suppress("TooGenericExceptionCaught")
    @Throws(WeblabClientUnavailableException::class)
    override fun recordTrigger(weblab: Weblab) {
        if (!this::weblabClient.isInitialized) {
            logger.error("Weblab client is null, unable to get treatment and record trigger")
            throw WeblabClientUnavailableException("Weblab client is null, unable to record trigger")
        } else {
            weblabClient.getWeblab(weblab.weblabId).recordTrigger()
        }
    }

    /**
     * Updates the customer id in the weblab client
     */
    @Throws(WeblabClientUnavailableException::class)
    override fun updateCustomerId(customerId: DirectedId?) {
        logger.info("Updating the customerId in the weblab client")
        if (!this::weblabClient.isInitialized) {
           throw WeblabClientUnavailableException("Weblab client is null, unable to update customer id")
        }
        // Sets the id to null when customerId is null, then refreshes the cache so treatments
        // follow the new customer. A refresh failure surfaces as WeblabClientUnavailableException
        // from updateWeblabCache.
        weblabClient.setDirectedId(customerId?.id)
        updateWeblabCache()
    }

    @Throws(WeblabClientUnavailableException::class)
    override fun updateSessionid(sessionId: SessionId) {
        logger.info("Updating the Session ID in the weblab client")
        if (!this::weblabClient.isInitialized) {
            throw WeblabClientUnavailableException("Weblab client is null, unable to update sessionId")
        }
        // Sets only the session id and does not refresh the cache, unlike updateCustomerId. The
        // cast requires the argument to be an ImmutableSessionIdImpl.
        weblabClient.setSessionId((sessionId as ImmutableSessionIdImpl).id)
    }

    /**
     * Returns whatever the client's update call returns. A MobileWeblabException is logged and
     * rethrown as WeblabClientUnavailableException, so callers see one exception type for both a
     * missing client and a failed update.
     */
    @Throws(WeblabClientUnavailableException::class)
    override fun updateWeblabCache() : Boolean {
        return if (!this::weblabClient.isInitialized) {
            val logErrorMsg = "Weblab client is null, unable to update cache"
            logger.error(logErrorMsg)
            throw WeblabClientUnavailableException(logErrorMsg)
        } else {
            try {
                weblabClient.update()
            } catch (e: MobileWeblabException) {
                logger.error("Weblab client update exception, unable to update cache: $e")
                throw WeblabClientUnavailableException("Weblab client update exception, unable to update cache: : $e")
            }
        }

    }

    private fun setWeblabClient(
        attributes: MobileWeblabClientAttributes,
        runtimeConfiguration: MobileWeblabRuntimeConfiguration,
        sessionId: String,
        obfuscatedMarketplaceId: String,
        customerId: String?,
        context: Context
    ) {

        // Hands the application context to the factory rather than the caller's context, which may
        // be short-lived.
        weblabClient = MobileWeblabClientFactory.createMobileWeblabClient(
            attributes,
            runtimeConfiguration,
            sessionId,
            obfuscatedMarketplaceId,
            customerId,
            context.applicationContext
        )
    }
}
