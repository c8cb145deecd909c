/*
 * Declares the renderer contract and the values passed with each output buffer. The decoder calls
 * start and stop around playback, hands each buffer to renderOutputBuffer with its FrameTiming,
 * and reports shown frames back through render.
 */
package decoder.pipeline

import android.media.MediaCodec

/**
 * Releases the decoder's output buffers to the surface, each at its time.
 */
interface VideoRenderer {
    fun start()

    fun stop()

    /**
     * A frame with this timestamp has reached the display.
     */
    fun render(timestampUs: Long, bufferSize: Long)

    fun renderOutputBuffer(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo, frameTiming: FrameTiming)
}

/**
 * Where a renderer's frames go; the decoder's frames go straight to its surface, so its sink
 * holds nothing.
 */
interface FrameSink

/**
 * Per-sample render flags sent along with the sample.
 */
class FrameTiming(val displayImmediately: Boolean, val decodeOnly: Boolean)

/**
 * Settings of a [FrameReleaseRenderer]: whether the picture keeps its aspect ratio and the helper
 * that aligns release times with the display's vsync, if any.
 */
class ReleaseSettings(val keepAspect: Boolean, val releaseHelper: FrameTiming2?)
