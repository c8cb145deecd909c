/*
 * Tests several small native modules against a bare ReactApplicationContext built on the
 * Robolectric application, without starting any activity. The modules covered are the event
 * emitter, consent caching, feature flag toggling, the tablet check and weblab treatments. The
 * weblab test also runs a local HTTPS mock server so the weblab client's assignment and trigger
 * requests can be observed. It puts back the process-wide host setting and default TLS socket
 * factory it changed, whether or not its checks pass.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager
import com.amazon.imdb.tv.mobile.app.featureflag.FeatureFlag
import com.amazon.imdb.tv.mobile.app.featureflag.FeatureFlagManager
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.mobile.app.weblab.MobileWeblabs
import com.amazon.imdb.tv.weblab.impl.WeblabManagerImpl
import com.amazon.weblab.mobile.service.BasePathProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    /**
     * JUnit makes a new test-class instance per test method, so each test gets its own context
     * over the shared application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val js = ReactApplicationContext(app)

    /** Events reach JS only while a JS instance is active. */
    @Test
    fun eventsReachJsOnlyWithAnActiveInstance() {
        // The emitter is only constructed here. The sendEvent calls below go through the class,
        // not through this instance.
        EventEmitter(js, testMetricsLogger(app))
        // Before initializeWithInstance the context has no active instance, so the event is not
        // delivered and sendEvent returns false.
        assertFalse(EventEmitter.sendEvent("DismissModalEvent", Arguments.createMap()))
        js.initializeWithInstance(emptyList())
        assertTrue(EventEmitter.sendEvent("DismissModalEvent", Arguments.createMap()))
        // Exactly one event was emitted, and it carries the given name.
        assertEquals("DismissModalEvent", js.emittedEvents.single().key)
    }

    /** Consent cached from JS is what the player reads; nothing cached gives GDPR off. */
    @Test
    fun cachedConsentReachesThePlayer() {
        val consent = EPrivacyConsentManager(app)
        // With nothing cached yet, GDPR reads as off.
        assertFalse(consent.getEPrivacyConsent().mIsGDPREnabled)
        ConsentCachingModule(js, consent).cacheConsent(true, "gvl", "avl")
        val data: EPrivacyConsentData = consent.getEPrivacyConsent()
        // The three values passed to cacheConsent come back unchanged in the data the player
        // reads.
        assertEquals(listOf(true, "gvl", "avl"), listOf(data.mIsGDPREnabled, data.mEPrivacyConsentGVL, data.mEPrivacyConsentAVL))
    }

    /** JS toggles a feature flag on and off; an unknown name changes nothing. */
    @Test
    fun featureFlagToggles() {
        val module = FeatureFlagModule(js)
        // The first toggle leaves the flag true.
        module.toggleFeatureFlag(FeatureFlag.EXAMPLE_FLAG.name)
        assertEquals(true, FeatureFlagManager.featureFlagMap[FeatureFlag.EXAMPLE_FLAG])
        // An unknown name leaves the map unchanged. The final value is false, after two toggles of
        // the real flag, only if this call flipped nothing.
        module.toggleFeatureFlag("NoSuchFlag")
        module.toggleFeatureFlag(FeatureFlag.EXAMPLE_FLAG.name)
        assertEquals(false, FeatureFlagManager.featureFlagMap[FeatureFlag.EXAMPLE_FLAG])
    }

    /** The tablet answer follows the screen's resource qualifiers. */
    @Test
    fun isTabletFollowsTheScreen() {
        val phone = PromiseImpl()
        DeviceInfoModule(js).isTablet(phone)
        assertEquals(false, phone.value)
        // sw600dp sets a smallest screen width of 600dp. A new context is built from the
        // application fetched again, so the module sees the changed configuration.
        RuntimeEnvironment.setQualifiers("sw600dp")
        val tablet = PromiseImpl()
        DeviceInfoModule(ReactApplicationContext(RuntimeEnvironment.getApplication())).isTablet(tablet)
        assertEquals(true, tablet.value)
    }

    /** Without a weblab client JS gets control "C"; once started, the registered default; once synced, the service's treatment, and a trigger is posted; one answered 204 does not stop the next. */
    @Test
    fun weblabTreatmentFromTheClient() {
        val weblabs = WeblabManagerImpl()
        val module = WeblabModule(js, WeblabTreatmentFetcher(weblabs, testMetricsLogger(app)))
        val before = PromiseImpl()
        // The weblab client is not initialized yet, so the module answers control "C".
        module.getTreatment("Omega", before)
        assertEquals("C", before.value)
        // Registers the two weblabs with the client, using the app cache directory, a fixed
        // session id and the US marketplace.
        weblabs.initializeWeblabClient(
            app, "com.amazon.imdb.tv.mobile.app", "1.18.0", com.amazon.weblab.mobile.settings.MobileWeblabOS.ANDROID, "35",
            setOf(MobileWeblabs.Omega, MobileWeblabs.Trailers), app.cacheDir,
            com.amazon.imdb.tv.identity.identity.impl.ImmutableSessionIdImpl("000-0000000-0000001"),
            com.amazon.imdb.tv.Marketplace.US, null
        )
        val after = PromiseImpl()
        module.getTreatment("Omega", after)
        // Once initialized, and before any sync, the registered default treatment is returned.
        assertEquals("C_DEFAULT", after.value)

        // Saved so the finally block can restore the platform's TLS defaults that localHttpsServer
        // replaces.
        val platformTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        val server = localHttpsServer()
        // The first response answers the assignment fetch, giving T1 to both weblabs and allowing
        // caching for 300 s. Next come two 204 responses, one for each trigger post.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setHeader("Cache-Control", "max-age=300")
            .setBody("""{"InvalidWeblabs":{},"Assignments":{"${MobileWeblabs.Omega.weblabId}":{"Treatment":"T1","AllocationVersion":"1","MayTrigger":true},
                "${MobileWeblabs.Trailers.weblabId}":{"Treatment":"T1","AllocationVersion":"1","MayTrigger":true}}}"""))
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setResponseCode(204))
        // Points the weblab client's requests at the mock server's host and port.
        BasePathProvider.sHost = "${server.hostName}:${server.port}"
        try {
            weblabs.updateWeblabCache()
            val served = PromiseImpl()
            module.getTreatmentAndTrigger("Omega", served)
            assertEquals("T1", served.value)
            // The first request the server sees is the assignment fetch made by updateWeblabCache.
            assertTrue(server.takeRequest().path!!.startsWith("/assignments?"))
            // The trigger may arrive after getTreatmentAndTrigger returns, so it is awaited for up
            // to 10 s.
            assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.path!!.startsWith("/triggers/v2"))
            module.recordTrigger("Trailers")
            // A second trigger is still posted although the first got a 204 with no body.
            assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.path!!.startsWith("/triggers/v2"))
        } finally {
            BasePathProvider.sHost = null
            HttpsURLConnection.setDefaultSSLSocketFactory(platformTls)
            server.shutdown()
        }
    }

    /** A local HTTPS server, its certificate made by the JDK's keytool and trusted by the JVM's connections from now on. */
    private fun localHttpsServer(): MockWebServer {
        val store = File(app.cacheDir, "local.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost,ip:127.0.0.1", "-keystore", store.path, "-storepass", "secret").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            // The same keystore supplies the server's key and the client's trust, so the
            // self-signed certificate is accepted.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        // Every HttpsURLConnection created after this uses the new factory, which is why the test
        // restores the saved one.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // The false argument to useHttps means the server does not tunnel through a proxy.
        return MockWebServer().apply { useHttps(tls.socketFactory, false) }
    }
}
