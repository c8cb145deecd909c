package com.amazon.video.sdk

/**
 * Advertising settings the SDK passes on with ad requests.
 */
interface AdConfig {
    /**
     * Advertising id of the device.
     */
    val advertisingId: String

    /**
     * True when the user has limited ad tracking.
     */
    val optOut: Boolean
}
