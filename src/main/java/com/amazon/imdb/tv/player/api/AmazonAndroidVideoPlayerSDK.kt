package com.amazon.imdb.tv.player.api

import android.content.Context
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.video.sdk.AdConfigProvider
import com.amazon.video.sdk.AuthContext
import com.amazon.video.sdk.FailureErrorCode
import com.amazon.video.sdk.ObservableFutureCallback
import java.util.concurrent.ExecutorService

/**
 *  Amazon Player SDK initializer for IMDb TV App
 */
internal class AmazonAndroidVideoPlayerSDK(context: Context, identityManager: IdentityManager) {
    companion object {
        /**
         * Error code passed to the init listener when the dsn is null or empty.
         */
        val dsnUnavailableFailureErrorCode = object : FailureErrorCode {
            override fun errorCode() = "IMDB_TV_DSN_UNAVAILABLE_ERROR"
        }
    }

    internal val logger by piiAwareLogger()

    internal var context: Context = context
    internal var identityManager: IdentityManager = identityManager
    /**
     * Assigned by PlayerSdkInitializer on the executor thread. Reading it before that job runs
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var authContext: AuthContext

    /**
     * Initializes Amazon Player SDK.
     * @param executorService ExecutorService the initialization runs on and the listener is notified on
     * @param playerSDKListener Callback for SDK initialization events
     * @param adConfigProvider Provider of the ad configuration passed to the SDK
     */
    fun init(
        executorService: ExecutorService,
        playerSDKListener: ObservableFutureCallback,
        adConfigProvider: AdConfigProvider
    ) {
        val jobToRun = PlayerSdkInitializer(
            this,
            playerSDKListener,
            adConfigProvider,
            executorService
        )
        // Returns at once. Initialization runs on executorService and its outcome reaches
        // playerSDKListener.
        executorService.execute(jobToRun)
    }
}
