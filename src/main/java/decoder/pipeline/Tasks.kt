/*
 * Holds the small tasks and callbacks that carry decoder work between threads. Samples and drain
 * checks run on the decode thread. Released-frame reports move to the event thread, where they
 * reach the current renderer. Codec frame-rendered callbacks are sent back to the decode thread.
 * Each object holds only its decoder and the value it carries, so all state stays in
 * AsyncVideoDecoder.
 */
package decoder.pipeline

import android.media.MediaCodec
import app.view.display.DisplaySurface
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.video.SyeVideoSample
import decoder.pipeline.AsyncVideoDecoder.DecoderState

/**
 * Runs on the decode thread: queues [sample] (the first one starts the first decoding session),
 * ends a drain once every frame queued before it is due, and decodes what it can.
 */
internal class DecodeTask(private val owner: AsyncVideoDecoder, private val sample: SyeVideoSample?) : Runnable {
    override fun run() {
        // VideoManager sets TERMINATED at the start of its release task, so any DecodeTask still
        // queued after it does nothing.
        if (owner.state == DecoderState.ERROR || owner.state == DecoderState.TERMINATED) return
        if (sample != null) {
            if (owner.state == DecoderState.STOPPED) {
                // The state changes first, so a later sample sees EXECUTING and does not start a
                // second session.
                owner.setState(DecoderState.EXECUTING)
                AsyncVideoDecoder.startNewDecodingSession(owner, sample, owner.maxTrackResolution, true)
            }
            // The sample is queued even when it started the session. A null sample skips this and
            // only checks the drain and decodes.
            owner.videoFrameQueue.add(sample)
        }
        val drain = owner.drainState
        // The drain ends when sync time reaches its timeout. A new session then starts with the
        // track saved for after the drain, with false as the last argument instead of true.
        if (drain != null && SyeAPI.getSyncTimeMicros() >= drain.timeoutMicros) {
            AsyncVideoDecoder.startNewDecodingSession(owner, drain.videoTrackToStartAfterDrainingSink, owner.maxTrackResolution, false)
        }
        // Reads the sync clock again, so decoding uses the time after any session start above.
        owner.maybeDecodeVideoSample(SyeAPI.getSyncTimeMicros())
    }
}

/**
 * Reports frames released by a [FrameReleaseRenderer] on the event thread.
 */
internal class RendererCallback(private val decoder: AsyncVideoDecoder) : (Long) -> Unit {
    override fun invoke(timestampUs: Long) {
        // The render call is moved to the event thread instead of running on the thread that
        // released the buffer.
        decoder.postTask(decoder.eventListenerThread, RenderRunnable(decoder, timestampUs))
    }
}

/**
 * Tells the current renderer that the frame with this timestamp was released.
 */
internal class RenderRunnable(private val decoder: AsyncVideoDecoder, private val timestampUs: Long) : Runnable {
    override fun run() {
        // The renderer is read when the task runs, not when it was posted. The buffer size is
        // reported as 0.
        decoder.renderer.render(timestampUs, 0L)
    }
}

/**
 * Passes the codec's frame-rendered callbacks to the decode thread.
 */
internal class FrameRenderedListener(private val decoder: AsyncVideoDecoder) : MediaCodec.OnFrameRenderedListener {
    override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) {
        // The codec's own nanoTime is dropped, and the task gets 0 in its place.
        decoder.postTask(decoder.decodeThread, FrameRenderTask(decoder, codec, presentationTimeUs, 0L))
    }
}

/**
 * Logs the first frame of a session, which the analyzer shows without waiting for sync.
 */
internal class FrameCallback(private val decoder: AsyncVideoDecoder) : (Long) -> Unit {
    override fun invoke(syncTimeUs: Long) {
        decoder.logger.debug(decoder.logTag, "First frame rendered at sync time $syncTimeUs")
    }
}

/**
 * The [AsyncVideoDecoder.EventListener2] of a decoder: its [VideoManager] and the display it
 * decodes onto.
 */
class VideoEventHandler(val manager: VideoManager, val listener: DisplaySurface) : AsyncVideoDecoder.EventListener2
