/*
 * Holds two VideoRenderer implementations for decoded output buffers. SurfaceRenderer asks
 * FrameAnalyzer what to do with each buffer and may retry it later on its own scheduled thread.
 * FrameReleaseRenderer releases each buffer at once with a codec timestamp, optionally snapped to
 * vsync by FrameTiming2, and reports the PTS through a callback. Both turn sync-clock nanoseconds
 * into System.nanoTime before handing them to MediaCodec.
 */
package decoder.pipeline

import android.media.MediaCodec
import app.listeners.Logger2
import app.logging.LogCategory.LogCategoryType
import com.valvovik.sye.syeClient.SyeAPI
import decoder.pipeline.FrameAnalyzer.FrameAction
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Renders each output buffer when [FrameAnalyzer] says so, on a thread of its own since the
 * analyzer may sleep until a frame is due.
 */
class SurfaceRenderer(
    surfaceId: Int,
    private val frameSink: FrameSink,
    private val renderSink: FrameAnalyzer,
    private val releaseHelper: FrameTiming2?
) : VideoRenderer {
    /**
     * The surface id appears in the tag so logs from several players' renderers can be told apart.
     */
    private val tag = "SurfaceRenderer_P$surfaceId"
    private val logger = Logger2.configurer.createLogger(tag, LogCategoryType.Video)
    private var executor: ScheduledExecutorService? = null
    private var keepAspect = false

    fun setKeepAspect(keepAspect: Boolean) {
        this.keepAspect = keepAspect
    }

    override fun start() {
        // A single thread keeps releases, including rescheduled ones, in the order they were
        // posted.
        executor = Executors.newSingleThreadScheduledExecutor()
    }

    override fun stop() {
        // shutdownNow interrupts a release that is waiting in the analyzer and drops scheduled
        // retries.
        executor?.shutdownNow()
        executor = null
    }

    override fun render(timestampUs: Long, bufferSize: Long) {
        logger.verbose(tag, "Rendered frame $timestampUs ($bufferSize bytes) to $frameSink, keepAspect=$keepAspect")
    }

    override fun renderOutputBuffer(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo, frameTiming: FrameTiming) {
        // The PTS is copied out of info before the task is queued, so the task does not read the
        // BufferInfo object later.
        val pts = info.presentationTimeUs
        executor?.execute { release(codec, index, pts, frameTiming) }
    }

    private fun release(codec: MediaCodec, index: Int, ptsUs: Long, frameTiming: FrameTiming) {
        try {
            // The analyzer returns an action and a time. For RENDER_AT_PTS the time is an absolute
            // sync-clock time; for RETRY_LATER it is a delay.
            val (action, timeNs) = renderSink.analyze(ptsUs, 0, frameTiming.displayImmediately, frameTiming.decodeOnly, releaseHelper)
            when (action) {
                FrameAction.DROP, FrameAction.DECODE_ONLY -> codec.releaseOutputBuffer(index, false)
                FrameAction.RENDER_IMMEDIATELY -> codec.releaseOutputBuffer(index, true)
                // The analyzer's time is on the sync clock; the codec wants System.nanoTime.
                FrameAction.RENDER_AT_PTS -> if (timeNs > 0) {
                    // For example, if timeNs is 5 ms ahead of the sync clock now, the frame is
                    // released 5 ms after System.nanoTime now.
                    codec.releaseOutputBuffer(index, System.nanoTime() + timeNs - SyeAPI.getSyncTimeMicros() * 1000)
                } else {
                    // A time of zero or less is shown at once rather than given to the codec as a
                    // timestamp.
                    codec.releaseOutputBuffer(index, true)
                }
                FrameAction.RETRY_LATER ->
                    executor?.schedule({ release(codec, index, ptsUs, frameTiming) }, timeNs, TimeUnit.NANOSECONDS)
            }
        } catch (e: IllegalStateException) {
            // releaseOutputBuffer throws IllegalStateException once the codec has stopped, so a
            // late frame is just logged.
            logger.debug(tag, "Output buffer $index not released, codec stopped: ${e.message}")
        } catch (e: InterruptedException) {
            logger.debug(tag, "Render of output buffer $index interrupted")
        }
    }
}

/**
 * Hands each output buffer to the codec with its release time (aligned to vsync when a helper is
 * set) and reports the frame's timestamp to [onFrameReleased].
 */
class FrameReleaseRenderer(
    private val frameSink: FrameSink,
    private val settings: ReleaseSettings,
    private val onFrameReleased: (Long) -> Unit
) : VideoRenderer {
    /**
     * Volatile so that start and stop writes are seen by whichever thread calls
     * renderOutputBuffer.
     */
    @Volatile
    private var started = false

    @Volatile
    var lastRenderedUs = -1L
        private set

    override fun start() {
        started = true
    }

    override fun stop() {
        started = false
    }

    override fun render(timestampUs: Long, bufferSize: Long) {
        lastRenderedUs = timestampUs
    }

    override fun renderOutputBuffer(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo, frameTiming: FrameTiming) {
        // Frames arriving while stopped, or marked decode-only, go back to the codec unrendered
        // and are not reported to onFrameReleased.
        if (!started || frameTiming.decodeOnly) {
            codec.releaseOutputBuffer(index, false)
            return
        }
        val helper = settings.releaseHelper
        if (helper == null || frameTiming.displayImmediately) {
            codec.releaseOutputBuffer(index, true)
        } else {
            // The PTS is used directly as the sync-clock release time. The first argument is the
            // PTS in milliseconds, which adjustTimestamp does not use.
            val releaseNs = helper.adjustTimestamp(info.presentationTimeUs / 1000, info.presentationTimeUs)
            // Converts from the sync clock to System.nanoTime as SurfaceRenderer does. A PTS of
            // 1_000_000 µs becomes 1_000_000_000 sync-clock ns before the offset is applied.
            codec.releaseOutputBuffer(index, System.nanoTime() + releaseNs - SyeAPI.getSyncTimeMicros() * 1000)
        }
        // Both immediate and timed releases are reported with the frame's PTS.
        onFrameReleased(info.presentationTimeUs)
    }

    override fun toString() = "FrameReleaseRenderer(keepAspect=${settings.keepAspect}, sink=$frameSink)"
}
