/*
 * Two kinds of event for downloaded-content listeners, a new state or a playback error, which only
 * this module can construct.
 */
package com.amazon.video.sdk.download

import com.amazon.video.sdk.player.error.PlaybackError

sealed class DownloadedContentEvent {

    data class DownloadedContentStateChange internal constructor(val newState: DownloadedContentState)
        : DownloadedContentEvent()

    data class DownloadedContentError internal constructor(val error: PlaybackError)
        : DownloadedContentEvent()
}
