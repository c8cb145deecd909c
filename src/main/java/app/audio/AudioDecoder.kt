/*
 * Decodes one compressed audio stream and plays it out. Callers put AudioInputBuffers into a
 * bounded queue, InputPump copies them into codec input buffers, and OutputPump writes the decoded
 * output to the AudioTrack. The constructor starts the codec and the track, but the pumps must
 * then be started with startThread. All three share the volatile running flag, which release
 * clears to stop both loops. Setting a callback closes the queue with an end-of-stream buffer, and
 * when that buffer reaches the output the pipeline releases everything and reports itself drained.
 */
package app.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import app.listeners.Logger2
import app.logging.LogCategory.LogCategoryType
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * An [AudioPipeline] that decodes with a [MediaCodec] and plays through an [AudioTrack]. An
 * [InputPump] thread feeds the codec and an [OutputPump] thread writes its output to the track.
 */
class AudioDecoder(format: MediaFormat, mime: String, config: DecoderConfig, sessionId: Int) : AudioPipeline {
    private val tag = "SyeAudioDecoder_P$sessionId"
    internal val logger = Logger2.configurer.createLogger(tag, LogCategoryType.Audio)
    internal val codec: MediaCodec = MediaCodec.createDecoderByType(mime)
    internal val track: AudioTrack
    /**
     * Holds at most MAX_QUEUED buffers; offer returns false instead of blocking when the queue is
     * full, and both tryQueue and setCallback rely on that.
     */
    internal val input = LinkedBlockingQueue<AudioInputBuffer>(MAX_QUEUED)
    @Volatile internal var running = true
    @Volatile internal var callback: AudioPipelineCallback? = null
    /**
     * Lets setCallback report onDrained at once when end of stream has already been reached.
     */
    @Volatile private var drained = false

    init {
        codec.configure(format, null, null, 0)
        codec.start()
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // Channel counts other than 1, 2 and 6, such as 8, get the 7.1 mask.
        val mask = when (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
            1 -> AudioFormat.CHANNEL_OUT_MONO
            2 -> AudioFormat.CHANNEL_OUT_STEREO
            6 -> AudioFormat.CHANNEL_OUT_5POINT1
            else -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
        }
        // The track buffer is twice the platform minimum for this rate, channel mask and encoding.
        track = AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, config.encoding,
            2 * AudioTrack.getMinBufferSize(rate, mask, config.encoding), AudioTrack.MODE_STREAM)
        track.setVolume(config.volume)
        if (config.ready) track.play()
    }

    fun queueAll(buffers: Collection<AudioInputBuffer>) {
        // The result of each tryQueue is ignored, so a buffer refused because the queue is full or
        // a callback is set is dropped without notice.
        buffers.forEach { tryQueue(it) }
    }

    fun startThread(name: String, pump: Runnable) {
        // Each pump gets its own new thread, and the constructor starts neither pump, so both have
        // to be started after construction.
        Thread(pump, name).start()
    }

    // Once a callback is set the pipeline only plays out what it holds.
    override fun tryQueue(buffer: AudioInputBuffer) = callback == null && input.offer(buffer)

    /**
     * Linking is allowed only until a callback is set.
     */
    override fun canLindNext() = callback == null

    /**
     * True exactly when MAX_QUEUED buffers, that is 100, are waiting.
     */
    override fun needsDrain() = input.remainingCapacity() == 0

    override fun drain(): Boolean {
        // Logs the count before clearing it; always returns true, because an emptied queue can
        // take input at once.
        logger.warn(tag, "Dropping ${input.size} queued audio samples")
        input.clear()
        return true
    }

    override fun pause() = track.pause()

    override fun setCallback(callback: AudioPipelineCallback) {
        // The callback is stored before the end buffer is offered, so tryQueue refuses new input
        // from here on and the end buffer stays the last one queued.
        this.callback = callback
        val end = AudioInputBuffer(BufferType2.END_OF_STREAM, ByteArray(0), 0L)
        // When the queue is full, the backlog is dropped to make room for the end buffer, so the
        // queued audio is lost in that case.
        if (!input.offer(end)) {
            drain()
            input.offer(end)
        }
        if (drained) callback.onDrained()
    }

    override val isPaused: Boolean get() = track.playState == AudioTrack.PLAYSTATE_PAUSED

    internal fun onEndOfStream() {
        // Release runs before drained is set, so running is already false when the callback hears
        // onDrained.
        release()
        drained = true
        callback?.onDrained()
    }

    internal fun release() {
        // Cleared first, so both pump loops exit on their next check even if stopping the codec
        // then fails.
        running = false
        try {
            try {
                // The finally releases the codec and the track whether or not stop throws; an
                // IllegalStateException from any of these calls is caught below and only logged.
                codec.stop()
            } finally {
                codec.release()
                track.release()
            }
        } catch (e: IllegalStateException) {
            logger.warn(tag, "Release failed: ${e.message}")
        }
    }

    companion object {
        private const val MAX_QUEUED = 100
    }
}

/**
 * Moves queued samples into the codec's input buffers until the end-of-stream buffer is sent.
 */
class InputPump(private val decoder: AudioDecoder) : Runnable {
    override fun run() {
        try {
            while (decoder.running) {
                // Polls with a 10 ms timeout instead of blocking, so a cleared running flag is
                // noticed even while the queue is empty.
                val buffer = decoder.input.poll(10, TimeUnit.MILLISECONDS) ?: continue
                var index = -1
                // Waits up to 10 ms per try for a free codec buffer, since the timeout is in
                // microseconds, and retries until one is free or the pipeline stops.
                while (decoder.running && index < 0) index = decoder.codec.dequeueInputBuffer(10_000)
                // A negative index here means running turned false; the buffer already taken is
                // dropped and the pump ends.
                if (index < 0) return
                if (buffer.type == BufferType2.END_OF_STREAM) {
                    // The end marker sends no data, only the end-of-stream flag, and it ends this
                    // pump; the output side finishes the pipeline when the flag comes through.
                    decoder.codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    return
                }
                decoder.codec.getInputBuffer(index)!!.put(buffer.data)
                // timeMicros becomes the codec's presentation time for this sample.
                decoder.codec.queueInputBuffer(index, 0, buffer.data.size, buffer.timeMicros, 0)
            }
        } catch (e: Exception) {
            // Any failure stops the whole pipeline, not just this thread.
            decoder.logger.error("InputPump", "Audio input failed: ${e.message}")
            decoder.release()
        }
    }
}

/**
 * Writes decoded audio to the track; on the end of stream the pipeline is released and reports
 * itself drained.
 */
class OutputPump(private val decoder: AudioDecoder) : Runnable {
    override fun run() {
        val info = MediaCodec.BufferInfo()
        try {
            while (decoder.running) {
                // Negative results, such as no output within 10 ms or a format change, are skipped
                // and the loop tries again.
                val index = decoder.codec.dequeueOutputBuffer(info, 10_000)
                if (index < 0) continue
                if (info.size > 0) {
                    // A blocking write: the thread waits until the track has taken all info.size
                    // bytes.
                    decoder.track.write(decoder.codec.getOutputBuffer(index)!!, info.size, AudioTrack.WRITE_BLOCKING)
                }
                // The codec buffer is returned before the end-of-stream check, because
                // onEndOfStream releases the codec.
                decoder.codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    // onEndOfStream clears running, so the loop exits after this pass.
                    decoder.onEndOfStream()
                }
            }
        } catch (e: Exception) {
            decoder.logger.error("OutputPump", "Audio output failed: ${e.message}")
            decoder.release()
        }
    }
}
