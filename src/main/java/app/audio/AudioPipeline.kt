/*
 * Defines the contract of one decoder chain, the callback it reports through, and the sample and
 * configuration types handed to it.
 */
package app.audio

import android.media.MediaFormat
import app.exceptions.AudioException

/**
 * One decoder chain of [AudioManager2]. Only the newest pipeline takes input; an older one plays
 * out what it holds once a callback is set on it, then reports [AudioPipelineCallback.onDrained].
 */
interface AudioPipeline {
    /**
     * False when the buffer was not taken; in AudioDecoder that happens when the queue is full or
     * a callback has been set.
     */
    fun tryQueue(buffer: AudioInputBuffer): Boolean

    /**
     * Whether a following pipeline may still be linked behind this one.
     */
    fun canLindNext(): Boolean

    /**
     * True when the input backlog is full, i.e. the pipeline has fallen behind.
     */
    fun needsDrain(): Boolean

    /**
     * Drops the input backlog; true when the pipeline can take input again.
     */
    fun drain(): Boolean

    fun pause()

    /**
     * In AudioDecoder this also queues the end-of-stream marker, and onDrained may come at once if
     * playout has already finished.
     */
    fun setCallback(callback: AudioPipelineCallback)

    val isPaused: Boolean
}

/**
 * Told when a pipeline has played out its last input, or failed.
 */
interface AudioPipelineCallback {
    fun onDrained()

    fun onError(exception: AudioException, isMainError: Boolean)
}

/**
 * Kinds of [AudioInputBuffer]: compressed samples, or the end of a pipeline's input.
 */
enum class BufferType2 {
    COMPRESSED_DATA,
    /**
     * Carries an empty data array; the codec receives only its end-of-stream flag.
     */
    END_OF_STREAM
}

/**
 * One compressed audio sample and its local presentation time.
 */
class AudioInputBuffer(val type: BufferType2, val data: ByteArray, val timeMicros: Long)

/**
 * How a pipeline decodes and plays: the codec format, the output [android.media.AudioFormat]
 * encoding, the volume, and whether output starts at once.
 */
class DecoderConfig(val format: MediaFormat, val encoding: Int, val volume: Float, val ready: Boolean)
