/*
 * Provides one shared VideoPresentationEventListener whose five callbacks are all empty, so any
 * presentation event sent to it is dropped.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.VideoPresentationEventListener

/**
 * Because it is an object with no fields, every caller shares one instance.
 */
object AbstractVideoPresentationEventListener : VideoPresentationEventListener {
    override fun onPrepared(
        vp: VideoPresentation?,
        mediaReceipt: PlaybackDataSource?
    ) {
    }

    override fun onStarted(
        presentation: VideoPresentation,
        dataSource: PlaybackDataSource
    ) {
    }

    override fun onError(
        vp: VideoPresentation?,
        mediaError: MediaErrorCode?
    ) {
    }

    override fun onTerminated() {
    }

    override fun onCompletion(vp: VideoPresentation?) {
    }
}
