package com.amazon.avod.sonarclientsdk.platform

import android.content.Context

import com.amazon.avod.media.contentcache.VideoCacheManager

/**
 * Context of Sonar device platform data.
 */
data class PlatformContext(
    val context: Context,
    val videoCacheManager: VideoCacheManager,
    val player: String,
    val deviceTypeId: String,
    val deviceId: String,
    val appVersionName: String
) {}
