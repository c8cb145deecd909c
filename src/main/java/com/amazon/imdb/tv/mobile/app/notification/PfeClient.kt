/*
 * Registers this app install with a push front-end app-state service and returns the install id it
 * assigns. Construction gives both service clients an HTTP connection factory built on the
 * identity manager. registerAppInstall then picks endpoints from the current marketplace, builds
 * device and push details through buildAppInfo, and calls the service. Endpoints are written only
 * while one of the two is still unset, so once both are set a later marketplace change does not
 * move them. Caught failures become log lines and metrics, and an empty result surfaces as
 * DependencyError.
 */
package com.amazon.imdb.tv.mobile.app.notification

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.os.Build
import com.amazon.CoralAndroidClient.Exception.CoralException
import com.amazon.CoralAndroidClient.Exception.NativeException
import com.amazon.KiangService.ApplicationInformation
import com.amazon.KiangService.DependencyError
import com.amazon.KiangService.DeviceUniqueID
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.mobilepushfrontend.appstate.external.api.MobilePushFrontendExternalAppStateServiceClientImp
import com.amazon.mobilepushfrontend.external.api.MobilePushFrontendExternalServiceClientImp
import com.amazon.mobilepushfrontendappstateexternal.RegisterApplicationInstallRequest

class PfeClient(
    val identityManager: IdentityManager,
    val appStateService: MobilePushFrontendExternalAppStateServiceClientImp,
    val notificationService: MobilePushFrontendExternalServiceClientImp,
    val metricsLogger: MetricsLogger
) {

    val logger by piiAwareLogger()

    /**
     * Runs at construction, so both clients have a factory before any request; each client gets
     * its own factory over the same identityManager.
     */
    init {
        appStateService.setHttpURLConnectionFactory(
            MapBasedHttpURLConnectionFactory(
                identityManager
            )
        )
        notificationService.setHttpURLConnectionFactory(
            MapBasedHttpURLConnectionFactory(
                identityManager
            )
        )
    }

    /**
     * osVersion is the API level as text, so SDK_INT 34 gives "34". The device id falls back to
     * "UNKNOWN", still tagged DSN, when there is no DSN or it has no id.
     */
    fun buildAppInfo(): ApplicationInformation {

        val applicationInformation = ApplicationInformation()
        applicationInformation.applicationIdentifier = NOTIFICATION_APP_ID
        applicationInformation.osIdentifier = PFE_OS_ID
        applicationInformation.hardwareIdentifier = Build.MODEL
        applicationInformation.applicationVersion = "1.18.0"
        applicationInformation.osVersion = Build.VERSION.SDK_INT.toString()

        val deviceInfo = DeviceUniqueID()

        deviceInfo.value = identityManager.getDSN()?.id ?: UNKNOWN_DEVICE_UNIQUE_ID
        deviceInfo.type = DSN

        applicationInformation.deviceUniqueId = deviceInfo
        return applicationInformation
    }

    @Throws(DependencyError::class)
    fun registerAppInstall(pushProviderToken: String): String {
        // Empty means no id yet. It stays empty when any exception caught below fires, and the
        // check after the try turns that into DependencyError.
        var applicationInstallId: String = ""
        val pInfo = com.amazon.KiangService.PushInformation()
        pInfo.provider = "GCM" // this is hardcoded
        pInfo.providerKey = "com.amazon.imdbtv.android"
        pInfo.secret = pushProviderToken

        val applicationInstallRequest = RegisterApplicationInstallRequest()
        applicationInstallRequest.applicationInformation = buildAppInfo()
        applicationInstallRequest.pushInformation = pInfo

        try {
            // Endpoints must be set before the call. Reading the marketplace may throw
            // MarketplaceUnavailableException, which skips the call and is caught below.
            setPfeURLs(identityManager.getCurrentMarketplace())

            val response = appStateService.registerApplicationInstall(applicationInstallRequest)
            applicationInstallId = response.applicationInstallId
            logger.info("Kiang Register app succeeded and returned installId: $applicationInstallId")
            metricsLogger.recordOECounterMetric("KiangRegistrationSuccess")

        } catch (e: CoralException) {
            logger.error("Register Kiang Error: $e, request was: $applicationInstallRequest")
            metricsLogger.recordOECounterMetric("KiangRegistrationFailed")
        } catch (e: NativeException) {
            logger.error("Could not call Kiang $e, request was: $applicationInstallRequest")
            metricsLogger.recordOECounterMetric("KiangRegistrationFailed")
        } catch (e: MarketplaceUnavailableException) {
            logger.error("Marketplace unavailable in pfe register")
            metricsLogger.recordOECounterMetric("PFEMarketplaceUnavailable")
        }

        // Also fires when the service returns an empty id, so callers get either a non-empty id or
        // an exception; exception types not caught above propagate unchanged.
        if (applicationInstallId.isEmpty()) {
            throw DependencyError("Kiang install id is null")
        }
        return applicationInstallId
    }


    fun setPfeURLs(marketplace: Marketplace) {
        val existingAppStateEndpoint = appStateService.getEndpoint()
        val existingPushFrontendEndpoint = notificationService.getEndpoint()

        // if endpoint is already set; skip
        if (!existingAppStateEndpoint.isNullOrEmpty() && !existingPushFrontendEndpoint.isNullOrEmpty()) return

        // UK and DE have their own URLs; every other marketplace uses the US set.
        val pfeURL = when (marketplace) {
            Marketplace.UK -> PfeURL.UK
            Marketplace.DE -> PfeURL.DE
            else -> PfeURL.US
        }

        appStateService.setEndpoint(pfeURL.kiangUrl)
        notificationService.setEndpoint(pfeURL.gssUrl)
    }

    companion object {
        public const val NOTIFICATION_APP_ID = "IMDbTV"
        private const val DSN = "DSN"
        private const val UNKNOWN_DEVICE_UNIQUE_ID = "UNKNOWN"
        private const val PFE_OS_ID = "Android"
    }

}
