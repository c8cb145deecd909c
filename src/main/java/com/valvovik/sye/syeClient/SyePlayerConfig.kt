package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.SyeAudioPreferences
import com.valvovik.sye.syeClient.internal.NativeSyePlayerConfig
import com.valvovik.sye.syeClient.video.SyeVideoPreferences

/**
 * Class used for configuring various instantiation time parameters for a [ISyePlayer]
 */
open class SyePlayerConfig {
    /**
     * Properties using nativeConfig read and write the native object through its handle on every
     * access. Plain fields below live only on this Kotlin object.
     */
    val nativeConfig = NativeSyePlayerConfig()
    /**
     * Initializers run in declaration order, so the handle exists before the init block calls
     * configure(true).
     */
    val nativeConfigHandle: Long = nativeConfig.createHandle()

    var videoPreferences : SyeVideoPreferences
        get() = nativeConfig.getVideoPreferences(nativeConfig.handle)
        set(value) = nativeConfig.setVideoPreferences(nativeConfig.handle, value)

    var audioPreferences : SyeAudioPreferences
        get() = nativeConfig.getAudioPreferences(nativeConfig.handle)
        set(value) = nativeConfig.setAudioPreferences(nativeConfig.handle, value)

    /**
     * Whether the client compensates for audio latency dynamically.
     *
     * Default is true.
     */
    var dynamicAudioLatencyCompensation : Boolean = true

    /**
     * Whether frame rendering is smoothed (def: true).
     */
    var smoothFrameRendering : Boolean = true

    /**
     * Compensate for longer rendering times (def: true).
     */
    var renderLatencyCompensation : Boolean = true

    /**
     *  Flag for enabling the second video renderer (def: false).
     */
    var enableVideoRenderV2 : Boolean = false

    var deferAudioVideoStreamChangeCallbacks
        get() = nativeConfig.getDeferAudioVideoStreamChangeCallbacks(nativeConfig.handle)
        set(value) = nativeConfig.setDeferAudioVideoStreamChangeCallbacks(nativeConfig.handle, value)

    /**
     * Defaults to false and is stored on this object, not on the native side.
     */
    var continuePlaybackInBackground: Boolean = false

    /**
     * Stored only on the native side. No default is set here; reads return whatever the native
     * config holds.
     */
    var stallPlayingThresholdMillis
        get() = nativeConfig.getStallPlayingThresholdMillis(nativeConfig.handle)
        set(value) {
            nativeConfig.setStallPlayingThresholdMillis(nativeConfig.handle, value)
        }

    var playingStallThresholdMillis
        get() = nativeConfig.getPlayingStallThresholdMillis(nativeConfig.handle)
        set(value) {
            nativeConfig.setPlayingStallThresholdMillis(nativeConfig.handle, value)
        }

    /**
     * Runs after nativeConfig and nativeConfigHandle are initialized, since Kotlin runs the init
     * block after the initializers declared above it.
     */
    init {
        nativeConfig.configure(true)
    }
}
