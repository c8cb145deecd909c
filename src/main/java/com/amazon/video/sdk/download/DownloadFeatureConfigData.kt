/*
 * Holds download feature settings, with a default allowing playback at zero download progress.
 */
package com.amazon.video.sdk.download

data class DownloadFeatureConfigData(
    override val minimumDownloadProgressForPlayback: Double
) : DownloadFeatureConfig {
    companion object {
        @JvmField
        val defaultConfig = DownloadFeatureConfigData(
            minimumDownloadProgressForPlayback = 0.0
        )
    }
}
