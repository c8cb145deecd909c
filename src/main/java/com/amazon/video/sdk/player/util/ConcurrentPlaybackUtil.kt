package com.amazon.video.sdk.player.util

import com.amazon.avod.media.MediaSystem
import com.amazon.avod.playback.renderer.RendererSchemeType

object ConcurrentPlaybackUtil {
    /**
     * Obtain the [RendererSchemeType] we should use for concurrent playback.
     *
     * @return [RendererSchemeType.VISUAL_ON] if it is one of the software DRM renderer schemes
     * and is not blocked, null otherwise.
     */
    fun getRendererSchemeForConcurrentPlayback(): RendererSchemeType? {
        // Blocks until MediaSystem is initialized, ignoring interrupts, because the renderer
        // scheme controller is read right after.
        MediaSystem.Holder.sInstance.mInitializationLatch.waitOnInitializationUninterruptibly()
        val rendererSchemeController = MediaSystem.Holder.sInstance.mRendererSchemeController
        val availableSchemes = rendererSchemeController.softwareDrmRendererSchemes
        val blockedSchemes = rendererSchemeController.blockedRendererSchemes

        // Only an unblocked VISUAL_ON can be returned. Any other software DRM scheme is passed
        // over, so list order does not change the result.
        for (rendererScheme in availableSchemes) {
            if (rendererScheme !in blockedSchemes) {
                if (rendererScheme == RendererSchemeType.VISUAL_ON) {
                    return rendererScheme
                }
            }
        }

        return null
    }
}
