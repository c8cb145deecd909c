/*
 * Checks how deep-link intents reach JS. A VIEW intent is turned into deep-link info, and that
 * info is emitted through an EventEmitter bound to a bare React context. The tests then read the
 * recorded events and the native module's promise. The manager's state is reset between links, and
 * each check counts the events recorded so far.
 */
package com.amazon.imdb.tv.mobile.app.deeplink

import android.content.Intent
import android.net.Uri
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.DeeplinkNativeModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeeplinkManagerImplTest {
    /** A VIEW deep link reaches JS as a DeeplinkEvent; a Fire TV link plays; an unknown link sends nothing. */
    @Test
    fun deepLinkIntentReachesJsAsDeeplinkEvent() {
        val app = RuntimeEnvironment.getApplication()
        // An empty module list is enough, since only event emission is exercised.
        val js = ReactApplicationContext(app).apply { initializeWithInstance(emptyList()) }
        // The emitter is built only for its effect on js; the instance itself is not kept.
        EventEmitter(js, testMetricsLogger(app))
        val deeplinks = DeeplinkManagerImpl()
        // Parses a link into deep-link info and emits it in one step, as the app does when an
        // intent arrives.
        fun open(link: String) = deeplinks.emitDeeplinkInfo(deeplinks.getDeeplinkInfoFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))))

        open("https://www.imdbtv.com/deeplink?contentId=gti1&type=VOD&destination=Details&ref_tag=share")
        // single() requires exactly one event so far.
        val (name, data) = js.emittedEvents.single()
        assertEquals("DeeplinkEvent", name)
        val map = (data as WritableMap).toHashMap()
        assertEquals("gti1", map["deeplinkContentId"])
        assertEquals(true, map["deeplinkIngested"])
        // The ref_tag query parameter is kept as the Nexus ref tag.
        assertEquals("share", deeplinks.getNexusReftag())

        // Clears the first link's data so the next link is read on its own.
        deeplinks.resetDeeplinkData()
        open("imdbtv://frdeeplink?gti=gti2")
        // Index 1 is the event from the second link; a gti-only Fire TV link gets the Playback
        // destination.
        assertEquals("Playback", (js.emittedEvents[1].value as WritableMap).toHashMap()["deeplinkDestination"])
        val promise = PromiseImpl()
        // The module answers from the manager's stored info, so it sees the second link's content
        // id.
        DeeplinkNativeModule(js, deeplinks).isDeeplinkInfoAvailable(promise)
        assertEquals("gti2", (promise.value as WritableMap).toHashMap()["deeplinkContentId"])

        deeplinks.resetDeeplinkData()
        open("https://example.com/other?contentId=gti3")
        // Still two events: the unknown host emitted nothing.
        assertEquals(2, js.emittedEvents.size)
    }

    /** A deep link with an empty resume time still reaches JS, without a resume time. */
    @Test
    fun deepLinkWithEmptyResumeTimeReachesJs() {
        val js = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply { initializeWithInstance(emptyList()) }
        EventEmitter(js, testMetricsLogger(RuntimeEnvironment.getApplication()))
        val deeplinks = DeeplinkManagerImpl()
        deeplinks.emitDeeplinkInfo(deeplinks.getDeeplinkInfoFromIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("imdbtv://deeplink?contentId=gti1&type=VOD&destination=Details&deeplinkResumeTime="))))
        val map = (js.emittedEvents.single().value as WritableMap).toHashMap()
        assertEquals("gti1", map["deeplinkContentId"])
        // An empty resume time is dropped from the map, not sent as an empty string.
        assertFalse(map.containsKey("deeplinkResumeTime"))
    }
}
