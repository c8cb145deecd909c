/*
 * Lets React Native ask the player manager to pre-cache a title, or to clear that cache. Before
 * caching, the module reads a "wifiOnly" string flag from the "react-native" shared preferences.
 * When that flag is on and the active network has a cellular transport, nothing is cached and a
 * counter metric is recorded instead. Otherwise a playback token is fetched, the content type
 * chooses live or on-demand video, and the request goes to the player manager. A missing token or
 * a player-not-ready exception is logged and counted, not returned to JavaScript.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.amazon.imdb.tv.mobile.app.appcontext.PlaybackTokenStore
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.exceptions.PlayerSDKNotReadyException
import com.amazon.imdb.tv.player.impl.ImmutableTitleIdImpl
import com.amazon.video.sdk.player.VideoType
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.slf4j.Logger

class PlayerCachingModule(
    reactApplicationContext: ReactApplicationContext,
    private var playerManager: PlayerManager,
    private var metricsLogger: MetricsLogger
) : ReactContextBaseJavaModule(reactApplicationContext) {

    companion object {
        /**
         * contentType must match this value exactly, case included; every other string, including
         * "linear", is cached as VOD.
         */
        private const val LINEAR_CONTENT_TYPE = "LINEAR"
    }

    /**
     * The preferences are read again on each cacheTitle call, so a changed setting applies to the
     * next call.
     */
    private val streamOnWifiSharedPreferences: SharedPreferences =
        reactApplicationContext.getSharedPreferences(
            "react-native",
            Context.MODE_PRIVATE
        )

    private val logger: Logger by piiAwareLogger()

    override fun getName(): String {
        return PlayerCachingModule::class.java.simpleName
    }

    @ReactMethod
    fun cacheTitle(titleId: String, timeInMilliseconds: Double, contentType: String) {
        // A missing key falls back to "false", so caching is allowed; toBoolean gives true only
        // for "true" in any letter case.
        val isWifiSettingOn =
            streamOnWifiSharedPreferences.getString(
                "wifiOnly",
                "false"
            ).toBoolean()
        // With the wifi-only setting on, caching is skipped while on cellular data
        val shouldCache =
            if (isWifiSettingOn) {
                val connectivityManager =
                    reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkCapabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                // If there is no active network or its capabilities are null, this yields !false,
                // which is true, so caching goes ahead; only a confirmed cellular transport blocks
                // it.
                !(networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false)
            } else true
        when {
            shouldCache -> {
                // The token is checked before the player manager is touched, so a null token never
                // reaches cacheContent.
                val playbackToken = PlaybackTokenStore.getPlaybackToken(metricsLogger)
                if (playbackToken != null) {
                    val videoType =
                        if (contentType == LINEAR_CONTENT_TYPE) VideoType.Live else VideoType.VOD
                    try {
                        // The start time arrives as a Double because JavaScript numbers cross the
                        // bridge that way; toLong drops the fraction, so 1500.9 becomes 1500.
                        playerManager.cacheContent(
                            ImmutableTitleIdImpl(titleId),
                            timeInMilliseconds.toLong(),
                            videoType,
                            playbackToken.token
                        )
                    } catch (ex: PlayerSDKNotReadyException) {
                        // Only PlayerSDKNotReadyException is caught here; the metric name becomes
                        // "PlayerCachingFailed_PlayerSDKNotReadyException".
                        logger.error(ex.message.toString())
                        metricsLogger.recordOECounterMetric(
                            "PlayerCachingFailed_${PlayerSDKNotReadyException::class.java.simpleName}"
                        )
                    }
                } else {
                    logger.error("Playback Token is null")
                    metricsLogger.recordOECounterMetric("PlayerCachingFailed_NoPlaybackToken")
                }
            }
            else -> {
                metricsLogger.recordOECounterMetric("PlayerCachingFailed_StreamOnWifiEnabled_OnCellularData")
            }
        }
    }

    @ReactMethod
    fun clearCache() {
        try {
            // Unlike cacheTitle, clearing skips both the wifi check and the token lookup.
            playerManager.clearCache()
        } catch (ex: PlayerSDKNotReadyException) {
            logger.error(ex.message.toString())
            metricsLogger.recordOECounterMetric(
                "PlayerClearCacheFailed_${PlayerSDKNotReadyException::class.java.simpleName}"
            )
        }
    }
}
