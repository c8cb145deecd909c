/*
 * Gives Glide fixed cache limits whenever it applies this module's options. These are an LRU
 * memory cache for decoded resources, an LRU pool of reusable bitmaps, and a disk cache in the
 * app's internal cache directory.
 */
package com.amazon.imdb.tv.mobile.app.images

import android.content.Context

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule

class CylaVioGlideModule : AppGlideModule() {

    /**
     * The memory cache gets 20 MiB, which is 20,971,520 bytes; the L suffix makes each product a
     * Long.
     */
    private val memoryCacheSizeBytes = 20 * 1024 * 1024L
    private val diskCacheSizeBytes = 100 * 1024 * 1024L
    private val bitmapPoolSizeBytes = 30 * 1024 * 1024L

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder
            .setMemoryCache(LruResourceCache(memoryCacheSizeBytes))
            .setBitmapPool(LruBitmapPool(bitmapPoolSizeBytes))
            .setDiskCache(
                InternalCacheDiskCacheFactory(
                    context,
                    diskCacheSizeBytes
                )
            )
    }
}
