/*
 * Takes the TranslationManager from the Dagger component and checks that every IMDbTVStrings value
 * gets a non-empty text from the bundled resources. It then stores server translations through
 * StringStore and checks which of them take the place of the bundled text.
 */
package com.amazon.imdb.tv.mobile.app.translation

import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class TranslationManagerTest {
    /** Every app string has a bundled text; a server translation replaces it, with its line breaks; an empty one does not. */
    @Test
    fun serverTranslationsOverBundledStrings() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val strings = (app.appComponent as DaggerAppComponent).providesTranslationManagerProvider.get()
        // Each string's id is the failure message, so a missing bundled text names the string.
        IMDbTVStrings.values().forEach { assertTrue(it.id, strings.getString(it).isNotEmpty()) }
        val bundled = app.getString(IMDbTVStrings.WEBVIEW_BACK.defaultStringResourceId)
        assertEquals(bundled, strings.getString(IMDbTVStrings.WEBVIEW_BACK))

        // The stored text holds a backslash followed by n, as a server sends it.
        StringStore.INSTANCE.saveTranslations(listOf(
            mapOf(StringStore.STRING_ID to IMDbTVStrings.WEBVIEW_BACK.id, StringStore.STRING_TRANSLATION to "Zur\\nück"),
            mapOf(StringStore.STRING_ID to IMDbTVStrings.WEBVIEW_CLOSE.id, StringStore.STRING_TRANSLATION to "")))
        // getString turns the escaped sequence into the system line separator.
        assertEquals("Zur" + System.lineSeparator() + "ück", strings.getString(IMDbTVStrings.WEBVIEW_BACK))
        // The empty translation is ignored and the bundled resource is returned.
        assertEquals(app.getString(IMDbTVStrings.WEBVIEW_CLOSE.defaultStringResourceId), strings.getString(IMDbTVStrings.WEBVIEW_CLOSE))
    }
}
