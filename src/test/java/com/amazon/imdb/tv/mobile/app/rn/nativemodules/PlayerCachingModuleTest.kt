/*
 * Drives PlayerCachingModule through the app's React context against the player SDK's real content
 * cache. It observes the effects by reading the cache's database table and its download executor's
 * running task. The calls happen in a fixed order: one cacheTitle with no playback token, one with
 * a token but on cellular with wifi-only set, then two after the SDK reports success with the
 * content URL aimed at a local mock server. Both refusals are read back in order from the metrics
 * recorder at the end.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.amazon.avod.media.MediaSystem
import com.amazon.avod.media.contentcache.db.DBCachedContentPersistence
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager
import com.amazon.avod.media.contentcache.internal.executor.DownloadTask
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.appcontext.PlaybackTokenStore
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.metrics.RecordedMetrics
import com.amazon.imdb.tv.mobile.app.player.playback.PlaybackToken
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationStatus
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.amazon.video.sdk.idleMainLooperUntil
import com.amazon.video.sdk.prepareSdkDevice
import okhttp3.mockwebserver.MockWebServer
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
     * JS pre-caches a title and clears the cache through the app's module. Without a playback token, or on
     * cellular with wifi-only set, the module reports why it did not cache. Once the app's player SDK is ready, two
     * titles become rows of the SDK's content cache, and the cache's download task creates each title's content
     * session; its begin() then waits for the playback native libraries, which cannot load on the JVM, so no
     * manifest is requested. Clearing the cache removes the rows.
     */
    @Test
    fun preCacheReachesTheSdkContentCacheAndClearCacheEmptiesIt() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        prepareSdkDevice(app)
        val component = app.appComponent as DaggerAppComponent
        // The recorder is created before any call so it captures the refusals from the first
        // cacheTitle onward.
        val metrics = RecordedMetrics(component.providesARTNativeMetricsManagerProvider.get())
        Robolectric.buildActivity(PlatformReactNativeActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val module = app.reactNativeHost.reactInstanceManager.currentReactContext!!.getNativeModule("PlayerCachingModule") as PlayerCachingModule

        // No playback token is saved yet, so this call is refused and recorded as NoPlaybackToken.
        module.cacheTitle("tt0000001", 0.0, "VOD")
        PlaybackTokenStore.savePlaybackToken(PlaybackToken("token-1", System.currentTimeMillis() + 60_000))
        val preferences = app.getSharedPreferences("react-native", Context.MODE_PRIVATE)
        // The setting is stored as the string "true". commit() writes it synchronously before the
        // next cacheTitle reads it.
        preferences.edit().putString("wifiOnly", "true").commit()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as cellular through the shadow ConnectivityManager.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        })
        // Now a token exists, but wifi-only on cellular makes this the second refusal.
        module.cacheTitle("tt0000001", 0.0, "VOD")

        // Turning wifi-only off lets the later calls pass the network check while the network is
        // still cellular.
        preferences.edit().putString("wifiOnly", "false").commit()
        // Runs the main looper until the app's SDK wrapper reports SUCCESS, so that caching can
        // reach the SDK.
        idleMainLooperUntil { app.playerSdkInitializationWrapper.playerSdkStatus.value == PlayerSdkInitializationStatus.SUCCESS }
        // The content URL points at this machine through the SDK's content URL setting, in place of the playback-resources
        // service, whose address the SDK builds as https://<route>.<base host> on the default port.
        val server = MockWebServer()
        // Both override settings are committed before the next cacheTitle, so the content session
        // uses the mock server's URL.
        app.getSharedPreferences("OverrideServerConfigPreferences", Context.MODE_PRIVATE).edit()
            .putString("playback_isContentUrlOverrideEnabled", "true")
            .putString("playback_contentUrlOverrideValue", server.url("/title.mpd").toString()).commit()
        module.cacheTitle("tt0000001", 0.0, "VOD")
        module.cacheTitle("tt0000002", 0.0, "VOD")
        // The casts reach the SDK's concrete cache manager and its persistence, to read the stored
        // rows directly.
        val cache = MediaSystem.Holder.sInstance.videoCacheManager as PrioritizingVideoCacheManager
        val database = (cache.mPersistence as DBCachedContentPersistence).mDBOpenHelperSupplier.get().readableDatabase
        // A lambda, so each call runs a new query. ORDER BY makes the list order fixed, and
        // generateSequence stops at the first null returned once the cursor is exhausted.
        val rows = { database.rawQuery("SELECT title_id FROM cached_content_table ORDER BY title_id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() } }
        assertEquals(listOf("tt0000001", "tt0000002"), rows())

        // One title at a time: each waits in begin() until the libraries loader gives up (20 s), then the next starts.
        val sessions = mutableSetOf<String>()
        // 60 s leaves room for two titles that each wait about 20 s in begin().
        val deadline = System.currentTimeMillis() + 60_000
        while (sessions.size < 2 && System.currentTimeMillis() < deadline) {
            (cache.mDownloadExecutor.mExecutingTask as? DownloadTask)?.takeIf { it.mContentSession != null }
                ?.let { sessions.add(it.mItem.specification.mTitleId) }
            Thread.sleep(20)
        }
        assertEquals(setOf("tt0000001", "tt0000002"), sessions)
        // A latch count of 1 means the libraries loader never counted down, so the libraries never
        // loaded.
        assertEquals(1L, cache.mLibrariesLoader.mLatch.count)
        // No request reached the mock server, so no manifest was fetched.
        assertEquals(0, server.requestCount)

        module.clearCache()
        assertEquals(emptyList<String>(), rows())
        // The PlayerC prefix selects the caching metrics, and the two refusals appear in the order
        // they happened.
        assertEquals(listOf("PlayerCachingFailed_NoPlaybackToken", "PlayerCachingFailed_StreamOnWifiEnabled_OnCellularData"),
            metrics.get().filter { it.startsWith("PlayerC") })
        server.shutdown()
    }
}
