/*
 * A single stateless instance whose two content callbacks do nothing; the metadata callback
 * ignores both its nullable profile array and the duration.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.media.VideoResolution
import com.amazon.avod.playback.PlaybackContentEventListener

/**
 * Stateless no-op listener, delegated to by listeners that handle only some content events.
 */
object AbstractPlaybackContentEventListener : PlaybackContentEventListener {
    override fun onContentDownloaded() { }
    override fun onContentMetadataAvailable(selectedProfiles: Array<out VideoResolution>?, durationInMilliseconds: Double) { }
}
