package com.amazon.avod.http

import com.amazon.bolthttp.HttpInterceptor

/**
 * An HTTP interceptor carrying the playback auth provider and the session context.
 */
internal class PlaybackAuthHttpInterceptor(
        val authProvider: PlaybackAuthProvider,
        val sessionContext: Map<String, String>?) : HttpInterceptor
