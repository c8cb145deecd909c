/*
 * Feeds compressed audio samples into a queue of decoder pipelines and starts a new decoder at
 * each discontinuity sample. When older pipelines exist, the decoder is built at once; for an
 * empty queue, DecoderStarter builds it on the main thread. Each sample goes to the newest
 * pipeline, or waits in pendingSamples until the next decoder takes it. When a pipeline drains,
 * its PipelineCallback removes the queue head.
 */
package app.audio

import app.exceptions.AudioException
import app.logging.LogCategory.LogCategoryType
import app.codec.type.AudioCodecType
import app.listeners.Logger2
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import com.valvovik.sye.syeClient.audio.SyeAudioSample
import java.nio.ByteBuffer
import java.util.LinkedList

class AudioManager2(private val sessionId: Int) {

    private val tag = "SyeAudioManager_P$sessionId"
    private val logger : Logger2 = Logger2.configurer.createLogger(tag, LogCategoryType.Audio)

    private val pipelines = LinkedList<AudioPipeline>()
    /**
     * Holds samples while no pipeline accepts them; createCodec flushes them into the next decoder
     * it builds.
     */
    private val pendingSamples = LinkedList<AudioInputBuffer>()
    private var ready = true
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read only when a decoder is configured, so a change reaches the next decoder built here.
     */
    var volume = 1.0f

    @Synchronized
    private fun createCodec(format: MediaFormat, mime: String, sample: SyeAudioSample, config: DecoderConfig): AudioDecoder {
        if (sample.numChannels == 0) {
            throw AudioException("No channels defined for output audio track")
        }

        try {
            val decoder = AudioDecoder(format, mime, config, sessionId)
            synchronized(pendingSamples) {
                // Held samples go in first, so they stay ahead of samples pushed after this
                // decoder exists.
                decoder.queueAll(pendingSamples)
            }
            synchronized(pendingSamples) {
                pendingSamples.clear()
            }
            return decoder
        }
        catch(e: Exception) {
             // Any failure is rethrown as an AudioException that carries only the message, and
             // pendingSamples is then left uncleared.
             throw AudioException(e.message)
        }
    }

    @Synchronized
    fun pushSample(sample: SyeAudioSample, reportError: (error: String?) -> Unit) {
        // Values other than 0, 1 and 2 throw IllegalArgumentException before any state changes.
        val audioCodecType = when (sample.codec) {
            0 -> AudioCodecType.Undefined
            1 -> AudioCodecType.AAC
            2 -> AudioCodecType.EC3
            else -> throw IllegalArgumentException("No AudioCodec with value ${sample.codec}")
        }

        require(audioCodecType != AudioCodecType.Undefined) {
            "audio sample type is not supported"
        }

        if (sample.isDiscontinuity) {
            synchronized(this) {
                val mime: String = SyeAudioSample.getMimeType(sample) ?: throw AudioException("Unsupported audio codec: ${sample.codec}")
                var channels = sample.numChannels
                var sampleRate = sample.sampleRates
                val format = MediaFormat.createAudioFormat(mime, sampleRate, channels)

                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)

                format.setInteger(MediaFormat.KEY_IS_ADTS, 1)

                // The format above keeps 8 channels; only the channel-configuration field below
                // uses 7.
                if (channels == 8)
                    channels = 7

                // Positions match the AAC sampling-frequency index, so 48000 gives 3. A rate not
                // in the list falls back to index 0.
                val samplingFreq = intArrayOf(
                    96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                    16000, 12000, 11025, 8000, 7350
                )

                // Search the Sampling Frequencies
                var sampleIndex = -1
                for (i in samplingFreq.indices) {
                    if (samplingFreq[i] == sampleRate) {
                        sampleIndex = i
                    }
                }
                if (sampleIndex == -1)
                    sampleIndex = 0

                // AudioSpecificConfig: object type, sampling frequency index, channel configuration
                val clp = ByteBuffer.allocate(2)
                // Packs 5 bits of object type, 4 of frequency index and 4 of channel
                // configuration. For 48000 Hz stereo, AACObjectLC is 2: 2 shl 3 = 16, or 3 shr 1 =
                // 1, which gives 0x11. Then 1 shl 7 = 128, or 2 shl 3 = 16, which gives 0x90.
                // Absolute puts leave the position at 0, so both bytes are readable.
                clp.put(0, (MediaCodecInfo.CodecProfileLevel.AACObjectLC shl 3 or (sampleIndex shr 1)).toByte())
                clp.put(1, ((sampleIndex and 0x01) shl 7 or (channels shl 3)).toByte())

                format.setByteBuffer("csd-0", clp)

                val encoding = SyeAudioSample.getAudioFormat(sample)

                // When this is true, the decoder is built here on the caller's thread; otherwise
                // the first decoder is built later on the main thread.
                val isCreatePipeline = pipelines.isNotEmpty()

                if (isCreatePipeline) {
                    val decoder = createCodec(format, mime, sample, DecoderConfig(format, encoding, volume, ready))
                    val prev: AudioPipeline = synchronized(pipelines) { pipelines.last }
                    decoder.startThread("InputBufferThread", InputPump(decoder))
                    decoder.startThread("OutputBufferThread", OutputPump(decoder))
                    synchronized(pipelines) {
                        pipelines.add(decoder)
                    }
                    // Once prev drains, its callback removes the queue head.
                    prev.setCallback(PipelineCallback(reportError))
                } else {
                    // This sample is still queued below. With no pipeline, it lands in
                    // pendingSamples and is flushed when DecoderStarter creates the codec.
                    handler.post(DecoderStarter(format, encoding, mime, sample, reportError))
                }
            }
        }

        val msg = AudioInputBuffer(BufferType2.COMPRESSED_DATA, sample.data, sample.localTimeMicros)
        var queued = false
        val last: AudioPipeline? = synchronized(pipelines) { pipelines.peekLast() }
        if (last != null) {
            if (last.needsDrain()) {
                last.drain()
            }
            queued = last.tryQueue(msg)
        }
        if (!queued) {
            synchronized(pendingSamples) {
                pendingSamples.offer(msg)
            }
        }

    }

    /**
     * Stops every pipeline and drops held-back samples; the next discontinuity sample builds a new
     * pipeline.
     */
    @Synchronized
    fun release() {
        synchronized(pipelines) {
            pipelines.forEach { (it as? AudioDecoder)?.release() }
            pipelines.clear()
        }
        synchronized(pendingSamples) {
            pendingSamples.clear()
        }
    }

    /**
     * Used as prev when the queue is empty: it takes no samples, counts as paused and reports
     * drained at once.
     */
    internal inner class IdleStartPipeline : AudioPipeline {

        override fun tryQueue(buffer: AudioInputBuffer): Boolean {
            return false
        }

        override fun canLindNext(): Boolean {
            return true
        }

        override fun needsDrain(): Boolean {
            return false
        }

        override fun drain(): Boolean {
            return true
        }

        override fun pause() {

        }

        override fun setCallback(callback: AudioPipelineCallback) {
            callback.onDrained()
        }

        override val isPaused: Boolean get() = true
    }

    internal inner class DecoderStarter(
        private val mediaFormat: MediaFormat,
        private val encoding: Int,
        private val mime: String,
        private val audioSample: SyeAudioSample,
        private val reportError: (error: String?) -> Unit
    ) : Runnable {

        override fun run() {
            synchronized(this) {
                // The queue is non-empty here if two discontinuities were pushed before the first
                // posted starter ran; the earlier decoder is then paused and linked.
                val prev = synchronized(pipelines) { pipelines.peekLast() } ?: IdleStartPipeline()
                val decoder = createCodec(mediaFormat, mime, audioSample, DecoderConfig(mediaFormat, encoding, volume, ready))
                prev.pause()
                decoder.startThread("InputBufferThread", InputPump(decoder))
                decoder.startThread("OutputBufferThread", OutputPump(decoder))
                synchronized(pipelines) {
                    pipelines.add(decoder)
                }
                // The idle stand-in is not in the queue, so its drain must not remove the head,
                // which is the decoder just added.
                if (prev !is IdleStartPipeline) prev.setCallback(PipelineCallback(reportError))
            }
        }
    }

    internal inner class PipelineCallback(private val reportError: (error: String?) -> Unit) : AudioPipelineCallback {

        /**
         * Removes the oldest pipeline, which is the drained one as long as pipelines drain in
         * queue order.
         */
        override fun onDrained() {
            synchronized(this) {
                synchronized(pipelines) {
                    pipelines.poll()
                }
            }
        }

        override fun onError(exception: AudioException, isMainError: Boolean) {
            reportError(exception.message)
        }
    }

}
