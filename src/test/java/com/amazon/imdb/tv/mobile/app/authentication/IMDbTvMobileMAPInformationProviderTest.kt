/*
 * Checks that the provider authority declared in the manifest resolves to the app's own provider
 * class, and that a query at its root returns null.
 */
package com.amazon.imdb.tv.mobile.app.authentication

import android.net.Uri
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class IMDbTvMobileMAPInformationProviderTest {
    /** The manifest's authority reaches the app's provider, which answers as the sign-in library's base does (no data without the identity component). */
    @Test
    fun providerAnswersAtTheManifestAuthority() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val authority = "com.amazon.imdb.tv.mobile.app.MAPInformationProvider"
        // The !! fails the test if no provider is registered under this authority.
        val client = resolver.acquireContentProviderClient(authority)!!
        // localContentProvider is the in-process instance, so its class can be checked directly.
        assertTrue(client.localContentProvider is IMDbTvMobileMAPInformationProvider)
        assertNull(resolver.query(Uri.parse("content://$authority/"), null, null, null, null))
        // Closes the client that was acquired above.
        client.close()
    }
}
