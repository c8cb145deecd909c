/*
 * Checks that one parsed application-context answer fills four stores at once: the playback token,
 * the translated strings, the session id and the current marketplace. The identity, metrics,
 * network and weblab objects are real ones wired by hand, and Bugsnag is started first. The answer
 * is parsed from a JSON literal rather than fetched, so the network address is never contacted.
 */
package com.amazon.imdb.tv.mobile.app.appcontext

import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.GetApplicationContextQuery
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.translation.StringStore
import com.amazon.imdb.tv.network.impl.NetworkManagerImpl
import com.amazon.imdb.tv.type.ApplicationContextInput
import com.amazon.imdb.tv.weblab.impl.WeblabManagerImpl
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import java.util.Locale
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GetApplicationContextDataFetcherTest {
    /** The app-context answer fills the playback token store, the strings, the session id and the marketplace. */
    @Test
    fun appContextResponseFillsTheStores() {
        val app = RuntimeEnvironment.getApplication()
        // Bugsnag must be started before anything reports to it; automatic session tracking is off
        // so the test sends no sessions.
        Bugsnag.start(app, Configuration("0123456789abcdef0123456789abcdef").apply { autoTrackSessions = false })
        val identity = IdentityManagerImpl(app, MAPAccountManager(app), DeviceDataStore.getInstance(app))
        val metrics = ARTNativeMetricsManager(ARTNativeMetrics())
        val logger = MetricsLogger(metrics, identity)
        val network = NetworkManagerImpl(identity, "http://localhost/graphql", Locale.US, app.cacheDir)
        // The fetcher gets the same metrics manager that the logger wraps.
        val fetcher = GetApplicationContextDataFetcher(network, identity, WeblabManagerImpl(), logger, metrics)
        val json = """{"data":{"getApplicationContext":{"__typename":"ApplicationContext","playbackToken":"token-1",
            "playbackTokenExp":"2030-01-01T00:00:00Z","sessionId":"123-4567890-1234567",
            "customerInformation":{"__typename":"CustomerInformation","currentLocationAVMarketplaceId":"A1F83G8C2ARO7P"},
            "stringTranslationMap":{"audio":{"stringId":"imdbtv_mobile_audio","stringTranslation":"Sound"}}}}}"""
        // The session id is saved before parsing, with the same value the answer carries.
        identity.saveGarfieldSessionId("123-4567890-1234567")
        // The query's parse reads the JSON from an okio Buffer and builds a response without a
        // network call.
        val response = GetApplicationContextQuery(ApplicationContextInput.builder().build()).parse(Buffer().writeUtf8(json))

        // success must be true before the store checks mean anything.
        assertTrue(fetcher.parseGetApplicationContextResponse(response).success)
        // The token is read from PlaybackTokenStore, a shared store, not from the fetcher.
        assertEquals("token-1", PlaybackTokenStore.getPlaybackToken(logger)?.token)
        assertEquals("Sound", StringStore.stringIdToStringTranslationMap["imdbtv_mobile_audio"])
        assertEquals("123-4567890-1234567", identity.garfieldSessionId.id)
        // The location marketplace id in the answer must come out as Marketplace.UK on the
        // identity manager.
        assertEquals(Marketplace.UK, identity.currentMarketplace)
    }
}
