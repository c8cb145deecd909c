package com.amazon.avod.media.playback.support

/**
 * Enumerates the options that can be forced upon renderer selection, overriding existing behavior.
 */
interface RendererSchemeOverrides {
    /**
     * Forces MediaCodec rendering with software PlayReady.
     */
    val forceMediaCodecSwPlayReady: Boolean

    /**
     * Forces MediaCodec rendering with MediaDrm.
     */
    val forceMediaCodecMediaDrm: Boolean

    /**
    * Forces Widevine.
    */
    val forceWidevine: Boolean

    /**
     * No option overrides.
     */
    object NoRendererSchemeOverrides : RendererSchemeOverrides {
        /**
         * Every getter returns false, so renderer selection runs exactly as if no override had
         * been requested.
         */
        override val forceMediaCodecSwPlayReady: Boolean get() = false
        override val forceMediaCodecMediaDrm: Boolean get() = false
        override val forceWidevine: Boolean get() = false
    }

    /**
     * Being a data class, two instances holding the same three flags compare equal and share a
     * hash code.
     */
    data class RendererSchemeOverridesData(override val forceMediaCodecSwPlayReady: Boolean, override val forceMediaCodecMediaDrm: Boolean, override val forceWidevine: Boolean) :
        RendererSchemeOverrides

    companion object {
        /**
         * Default selection: No forced options.
         */
        @JvmField
        val Default : RendererSchemeOverrides = NoRendererSchemeOverrides
    }
}
