/*
 * Provides one shared PlaybackEventListener whose callbacks all do nothing, for places that need a
 * listener but want no reaction.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.playback.PlaybackEventListener

object AbstractPlaybackEventListener : PlaybackEventListener {
    override fun onPrepared(source: PlaybackDataSource?) { }
    override fun onStarted(dataSource: PlaybackDataSource) { }
    override fun onError(code: MediaErrorCode?) { }
    override fun onCompletion() { }
    override fun onTerminated() { }
}
