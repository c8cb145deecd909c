package com.amazon.video.sdk.download

/**
 * Settings of the download feature.
 */
interface DownloadFeatureConfig {
    /**
     * Share of a download, from 0 to 1, after which it can be played.
     */
    val minimumDownloadProgressForPlayback: Double
}
