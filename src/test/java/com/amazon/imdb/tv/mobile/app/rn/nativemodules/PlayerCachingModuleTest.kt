package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.appcontext.PlaybackTokenStore
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.RecordedMetrics
import com.amazon.imdb.tv.mobile.app.player.playback.PlaybackToken
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationStatus
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class PlayerCachingModuleTest {
    /**
     * A15: JS pre-caches a title and clears the cache through the app's module; without a playback token, on
     * cellular with wifi-only set, or while the player SDK is not ready, the module reports why it did not cache.
     */
    @Test
    fun preCacheAndClearCacheReportTheirOutcome() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val component = app.appComponent as DaggerAppComponent
        val metrics = RecordedMetrics(component.providesARTNativeMetricsManagerProvider.get())
        Robolectric.buildActivity(PlatformReactNativeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!.getNativeModule("PlayerCachingModule") as PlayerCachingModule

        module.cacheTitle("tt0000001", 0.0, "VOD")
        PlaybackTokenStore.savePlaybackToken(PlaybackToken("token-1", System.currentTimeMillis() + 60_000))
        app.getSharedPreferences("react-native", Context.MODE_PRIVATE).edit().putString("wifiOnly", "true").commit()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        module.cacheTitle("tt0000001", 0.0, "VOD")
        assertEquals(listOf("PlayerCachingFailed_NoPlaybackToken", "PlayerCachingFailed_StreamOnWifiEnabled_OnCellularData"),
            metrics.get().filter { it.startsWith("PlayerCach") })

        app.getSharedPreferences("react-native", Context.MODE_PRIVATE).edit().putString("wifiOnly", "false").commit()
        val sdkReady = component.playerSdkInitializationWrapperProvider.get().playerSdkStatus.value == PlayerSdkInitializationStatus.SUCCESS
        module.cacheTitle("tt0000001", 1000.0, "LINEAR")
        module.clearCache()
        val failures = metrics.get().filter { it.contains("Failed_PlayerSDKNotReady") }
        assertEquals(if (sdkReady) emptyList() else listOf("PlayerCachingFailed_PlayerSDKNotReadyException",
            "PlayerClearCacheFailed_PlayerSDKNotReadyException"), failures)
    }
}
