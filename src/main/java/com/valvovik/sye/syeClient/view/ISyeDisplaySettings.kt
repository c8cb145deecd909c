/*
 * Exposes one read-only gravity, which VideoManager reads when it creates a decoder and when
 * settings change.
 */
package com.valvovik.sye.syeClient.view

/**
 * How video is laid out in its view.
 */
interface ISyeDisplaySettings {
    /**
     * Fit shows the whole picture with bars; fill covers the view and crops.
     */
    enum class VideoGravity {
        ASPECT_FIT,
        ASPECT_FILL
    }

    val gravity: VideoGravity
}
