package com.amazon.video.sdk.download

import com.amazon.video.sdk.stream.util.MultiTrackAudioUtils

class DownloadEnqueueUserDownload {
    companion object {
        /**
         * JvmField exposes this as a static field, so Java callers skip Companion.
         */
        @JvmField
        val mtaUtils = MultiTrackAudioUtils()
    }
}
