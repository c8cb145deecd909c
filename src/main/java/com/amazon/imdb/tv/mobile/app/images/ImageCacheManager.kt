package com.amazon.imdb.tv.mobile.app.images

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder

@Suppress("UNUSED")
class ImageCacheManager(val context: Context) {
    /**
     * This runs on every construction, so each new instance replaces the process-wide Glide
     * singleton.
     */
    init {
        val builder = GlideBuilder()
        // The app's cache sizes come from its Glide module.
        CylaVioGlideModule().applyOptions(context, builder)
        // Tears down any existing Glide instance and initializes a new one
        Glide.init(context, builder)
    }
}
