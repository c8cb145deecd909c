/*
 * Checks that building the app's image cache manager leaves Glide configured with the app's cache
 * sizes.
 */
package com.amazon.imdb.tv.mobile.app.images

import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageCacheManagerTest {
    /** The image cache set up for the app uses the sizes of the app's Glide module. */
    @Test
    fun glideUsesTheAppCacheSizes() {
        val app = RuntimeEnvironment.getApplication()
        ImageCacheManager(app)
        // The expected bitmap pool size is 30 × 1024 × 1024 = 31,457,280 bytes.
        assertEquals(30L * 1024 * 1024, Glide.get(app).bitmapPool.maxSize)
    }
}
