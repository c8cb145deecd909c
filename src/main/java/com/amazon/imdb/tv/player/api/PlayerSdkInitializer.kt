/*
 * Runs on the executor given to AmazonAndroidVideoPlayerSDK.init, builds the auth context and SDK
 * configuration from the identity manager, and starts the player SDK load. The callback hears back
 * either directly with a DSN failure or through the loader's future.
 */
package com.amazon.imdb.tv.player.api

import com.amazon.imdb.tv.identity.exceptions.DSNUnavailableException
import com.amazon.imdb.tv.player.model.AuthContextData
import com.amazon.video.sdk.AdConfigProvider
import com.amazon.video.sdk.ObservableFutureCallback
import com.amazon.video.sdk.PlayerLoader
import com.amazon.video.sdk.PlayerSdkConfigData
import java.util.concurrent.ExecutorService

/**
 * Asynchronous Runnable responsible for pre-processing configuration and initializing video player SDK.
 *
 */
internal class PlayerSdkInitializer(
    private val sdk: AmazonAndroidVideoPlayerSDK,
    private val callback: ObservableFutureCallback,
    private val provider: AdConfigProvider,
    private val service: ExecutorService

) : Runnable {
    override fun run() {
        // The auth context is stored on sdk before the DSN check, so it is set even when
        // initialization stops with a failure.
        sdk.authContext = AuthContextData(HashMap(), sdk.identityManager)

        val deviceType = sdk.identityManager.deviceType
        val dsn = sdk.identityManager.dsn

        // A null or empty DSN ends the job here: the callback gets onFailure with the shared
        // DSN-unavailable error code and PlayerLoader is never called.
        if (dsn == null || dsn.id.isEmpty()) {
            sdk.logger.error("Couldn't fetch deviceId from MAP due to null/empty deviceId")
            // DeviceId is null or empty, pass exception and exit.
            val errorMessage = "DeviceId is null or empty, can't init player SDK"
            val exception = DSNUnavailableException(errorMessage)
            callback.onFailure(
                exception,
                AmazonAndroidVideoPlayerSDK.dsnUnavailableFailureErrorCode
            )
            return
        }

        // Third-party devices leave deviceTypeId out; all other devices pass it, which needs
        // deviceType to be non-null.
        val data =  if (sdk.identityManager.isThirdPartyDevice) {
            PlayerSdkConfigData(
                sdk.context,
                sdk.authContext,
                "YOUR_PLAYER_SDK_CLIENT_ID",
                dsn.id,
                rendererDrmFlags = 0,
                adConfigProvider = provider
            )
        } else {
            PlayerSdkConfigData(
                sdk.context,
                sdk.authContext,
                "YOUR_PLAYER_SDK_CLIENT_ID",
                dsn.id,
                deviceTypeId = deviceType!!.id,
                rendererDrmFlags = 0,
                adConfigProvider = provider
            )
        }

        // Initialize player SDK.
        val future = PlayerLoader.getSDK(data)

        // The callback is notified on service, the same executor that ran this job.
        future.addListener(callback, service)
    }
}
