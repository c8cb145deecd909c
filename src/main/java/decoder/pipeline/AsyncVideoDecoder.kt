/*
 * Drives an Android MediaCodec in asynchronous mode to decode queued video samples onto a Surface.
 * Codec callbacks arrive on a HandlerThread and are posted as tasks to a single-threaded decode
 * executor, which works on the free input indices, the sample queue and the pending-render timing
 * map, while stream-size notifications go to a separate listener executor. The companion's
 * startNewDecodingSession stops the current session, rebuilds the renderer, then reuses or creates
 * a codec, configures it with the surface and starts it. maybeDecodeVideoSample feeds one sample
 * per free input buffer, drops stale samples, and at track discontinuities either keeps the codec
 * or drains it with an end-of-stream buffer. Failures go through enterErrorState, which releases
 * the codec and posts an error report to the player.
 */
package decoder.pipeline

import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.Surface
import com.valvovik.sye.syeClient.SyePlayer
import app.codec.decoder.error.VideoDecoderError
import app.listeners.Logger2
import app.util.indexOfLastOldIdrFrame
import app.logging.LogCategory.LogCategoryType
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.video.SyeVideoSample
import com.valvovik.sye.syeClient.view.ISyeDisplaySettings
import codec.decoder.VideoDecoderFactory
import app.view.display.Resolution2
import app.media.format.VideoFormat
import java.nio.BufferOverflowException
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Acts as the codec's MediaCodec.Callback; every callback override only posts a task to an
 * executor, so codec events are handled off the callback thread and one task at a time per
 * executor.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AsyncVideoDecoder(private val surfaceId: Int,
                        internal var videoGravity: ISyeDisplaySettings.VideoGravity,
                        private val surface: Surface,
                        internal var maxTrackResolution: Resolution2,
                        useFrameReleaseHelper: Boolean,
                        private val keepAspect: Boolean,
                        private val eventListener: EventListener2,
                        private val useFrameRelease: Boolean): MediaCodec.Callback() {
    companion object {
        /**
         * Shared by all instances and incremented once per instance while logTag is built, so each
         * decoder gets its own log suffix.
         */
        private var sessionCounter = 0

        @JvmStatic
        fun startNewDecodingSession(decoder: AsyncVideoDecoder, videoTrack: SyeVideoSample, videoResolution: Resolution2, skipComparison: Boolean) {
            val errorType = VideoDecoderError.PlatformException
            if (decoder.state != DecoderState.EXECUTING) {
                decoder.logger.debug(decoder.logTag, "startNewDecodingSession: Unable to start new decoding session in state '${decoder.state.name}' - returning")
                return
            }
            // The format carries the expected maximum resolution, so a codec configured with it is
            // sized for that resolution rather than only for the first frame.
            val nextFormat = videoTrack.createMediaFormatWithExpectedMaxResolution(videoResolution.width, videoResolution.height)
            decoder.logger.debug(decoder.logTag, "startNewDecodingSession: next format: '$nextFormat'")
            // Passing false keeps videoFrameQueue, so samples already queued for the new track
            // survive; input indices, render timings, drain state and pendingSample are still
            // cleared.
            decoder.stopDecoderAndFlushBuffers(false)
            // The previous renderer was stopped by stopDecoderAndFlushBuffers, so a fresh one is
            // built with the same sinks, aspect setting and release helper.
            decoder.renderer = if (decoder.useFrameRelease) {
                FrameReleaseRenderer(
                    decoder.frameSink,
                    ReleaseSettings(decoder.keepAspect, decoder.releaseHelper),
                    RendererCallback(decoder)
                )
            } else {
                SurfaceRenderer(
                    decoder.surfaceId,
                    decoder.frameSink,
                    decoder.renderSink, decoder.releaseHelper
                ).apply {
                    setKeepAspect(decoder.keepAspect)
                }
            }
            decoder.renderer.start()
            var error: String? = null
            // Create a new decoder if requested or if the current decoder cannot decode the new format
            val createNewDecoder = if (skipComparison) true else {
                // With skipComparison false, the current codec is kept whenever its codecInfo
                // supports the new format, which avoids recreating it.
                !VideoDecoderUtil.isFormatSupported(decoder.decoder!!.codecInfo, nextFormat)
            }
            if (createNewDecoder) {
                decoder.logger.debug(decoder.logTag, "Decoder is null or not suitable for next track - new decoder is required")
                // The old codec is released before creation so that it is no longer held while the
                // replacement is being created.
                decoder.decoder?.release()
                decoder.decoder = null
                try {
                    val codecCreator = CodecCreator(
                        decoder.codecCallbackThread.looper,
                        nextFormat, decoder
                    )
                    // Blocks the calling thread until the codec has been created on the callback
                    // thread; any creation exception is rethrown here.
                    val currentDecoder = codecCreator.awaitCodec()
                    // Passing codecCreator as the handler delivers frame-rendered events on
                    // codecCallbackThread.
                    currentDecoder.setOnFrameRenderedListener(FrameRenderedListener(decoder), codecCreator)
                    decoder.decoder = currentDecoder

                } catch(e: IllegalArgumentException) {
                    // Only an IllegalArgumentException during creation maps to
                    // UnsupportedVideoFormat; its value 0 is what enterErrorState reports instead
                    // of the message.
                    decoder.enterErrorState(VideoDecoderError.UnsupportedVideoFormat, 0L,
                        "Creating decoder failed for trackId '0': '${e.message}'")
                    return
                } catch (e: Exception) {
                    // Other creation failures leave error set, which skips configure and start
                    // below and ends in a PlatformException report with value -1.
                    error = "Creating decoder failed: '${e.message}'"
                }
            }
            if (error == null) {
                try {
                    decoder.logger.debug(decoder.logTag, "Configuring decoder '${decoder.decoder!!.codecInfo.name}' with format:\n$nextFormat")
                    // Null crypto and flags 0 configure the codec as a decoder that renders to
                    // decoder.surface.
                    decoder.decoder!!.configure(
                        nextFormat.toMediaFormat(), decoder.surface, null, 0)
                } catch (e: IllegalArgumentException) {
                    error = "Failed configuring decoder: Surface has been released (or is invalid): '${e.message}'"
                } catch (e: Exception) {
                    error = "Failed configuring decoder: '$e'. Too many decoders/attached views?"
                }
            }
            if (error == null) {
                decoder.logger.debug(decoder.logTag, "Configuring decoder succeeded")
                // Update video gravity in case it was set to something different than the default
                // Android MediaCodec default is VIDEO_SCALING_MODE_SCALE_TO_FIT = 1
                // which means that the aspect ratio of the output buffer might differ from the input
                val scalingMode = if (decoder.videoGravity == ISyeDisplaySettings.VideoGravity.ASPECT_FILL) {
                    // ASPECT_FILL maps to scaling with cropping; every other gravity keeps the
                    // default scale-to-fit.
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                } else {
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT
                }

                // A failure to set the scaling mode is only logged; start is still attempted.
                try {
                    decoder.decoder!!.setVideoScalingMode(scalingMode)
                    decoder.logger.debug(decoder.logTag, "Cfg: Updated video scaling mode to ${decoder.videoGravity.name}")
                } catch (e: Exception) {
                    decoder.logger.warn(decoder.logTag, "Cfg: Failed updating video scaling mode to ${decoder.videoGravity.name}")
                }
                try {
                    // Returning on success skips the error report below.
                    decoder.decoder!!.start()
                    decoder.logger.debug(decoder.logTag, "Started decoder")
                    return
                } catch (e: Exception) {
                    error = "Failed starting decoder: ${e.message}"
                }
            }
            // Reached only when creation, configuration or start failed.
            error?.let {
                decoder.enterErrorState(errorType, -1L, it)
            }
        }
    }

    /**
     * Example: the second instance created for surface 3 gets the tag AsyncVideoDecoder_P3_V2.
     */
    internal val logTag = "AsyncVideoDecoder_P${surfaceId}_V${++sessionCounter}"

    interface EventListener2

    enum class DecoderState {
        STOPPED,
        EXECUTING,
        ERROR,
        TERMINATED,
    }
    /**
     * Set by maybeDecodeVideoSample when a discontinuity needs the codec drained; while non-null
     * it blocks further input, and stopDecoderAndFlushBuffers clears it.
     */
    inner class DrainState(
            val videoTrackToStartAfterDrainingSink: SyeVideoSample,
            val startTimeMicros: Long,
            val timeoutMicros: Long) {
        val drainDurationMicros: Int = 900_000

        init {
            // Logs the remaining time in milliseconds; for example timeoutMicros 5_500_000 at a
            // sync time of 5_000_000 logs 500 ms.
            logger.debug(logTag, "Draining timing out in ${(timeoutMicros - SyeAPI.getSyncTimeMicros()) / 1_000} ms")
        }
    }

    /**
     * Starts as STOPPED; the input and output callbacks discard buffers unless the state is
     * EXECUTING, and enterErrorState moves it to ERROR.
     */
    internal var state: DecoderState = DecoderState.STOPPED
        private set

    /**
     * Counts samples dropped as stale or because queuing them into the codec failed.
     */
    private val droppedFrameCount = AtomicInteger()

    /**
     * Input buffer indices handed over by the codec and not yet filled; they belong to the current
     * codec session and are cleared whenever it stops.
     */
    private val freeInputIndices = LinkedList<Int>()
    internal val videoFrameQueue = LinkedList<SyeVideoSample>()

    /**
     * Keyed by the timestamp passed to queueInputBuffer, so the output buffer carrying the same
     * presentationTimeUs can find its timing flags.
     */
    private val samplesAwaitingRender = HashMap<Long, FrameTiming>() // local time -> FrameTiming

    /**
     * Runs posted callback work one task at a time in submission order, which keeps the queue,
     * index list and timing map updates in sequence.
     */
    internal val decodeThread = Executors.newSingleThreadExecutor()

    // Thread used for posting events to the listener
    internal val eventListenerThread = Executors.newSingleThreadExecutor()

    private val renderSink = FrameAnalyzer(surfaceId, FrameCallback(this))
    internal val logger = Logger2.configurer.createLogger(logTag, LogCategoryType.Video)

    /**
     * Started at construction so its looper exists when CodecCreator is built on it.
     */
    internal val codecCallbackThread = HandlerThread("${logTag}_callbackThread").apply { start() }

    /**
     * Only created when useFrameReleaseHelper is true; otherwise the renderers receive null.
     */
    private var releaseHelper: FrameTiming2? = null
    private val frameSink: FrameSink = object: FrameSink {
    }

    internal lateinit var renderer: VideoRenderer

    internal var drainState: DrainState? = null

    inner class PendingSample(val syeVideoSample: SyeVideoSample, val presentationTimeMicros: Long)
    /**
     * Holds the last sample queued together with the highest presentation time queued so far; used
     * to compare formats at a discontinuity and to restart after a recoverable error.
     */
    private var pendingSample: PendingSample? = null

    /**
     * Null between release and the next creation; callbacks whose codec is not this instance are
     * ignored by the identity checks.
     */
    internal var decoder: MediaCodec? = null

    init {
        if (useFrameReleaseHelper) {
            logger.debug(logTag, "Enabling video frame release helper")
            releaseHelper = FrameTiming2(60f).apply {
                enabled = false
                vsyncSampler.handler.sendEmptyMessage(1)
            }
        }
        // The initial frame-release renderer gets no release helper and posts each long it reports
        // as a RenderRunnable on the listener thread, whereas startNewDecodingSession passes
        // releaseHelper and a RendererCallback.
        renderer = if (useFrameRelease) {
            FrameReleaseRenderer(
                frameSink,
                ReleaseSettings(keepAspect, null),
                { longValue: Long ->
                    postTask(eventListenerThread, RenderRunnable(this, longValue))
                }
            )
        } else {
            SurfaceRenderer(
                surfaceId,
                frameSink, renderSink, releaseHelper).apply {
                setKeepAspect(keepAspect)
            }
        }
        renderer.start()
    }

    /**
     * Releases the codec and posts an error report to the player.
     */
    fun enterErrorState(error: VideoDecoderError, value: Long, msg: String) {
        logger.warn(logTag, "enterErrorState begin: '$msg' - stopping and reporting error")
        // Only an EXECUTING decoder can enter ERROR, so a second error after the first sees ERROR
        // and is skipped without another report.
        if (state != DecoderState.EXECUTING) {
            logger.debug(logTag, "Unable to enter ERROR state from state '${state.name}' - skipping")
        } else {
            setState(DecoderState.ERROR)
            // The state is switched first, so buffer callbacks already queued on the decode thread
            // are discarded by their state check.
            releaseDecoder()
            // Unsupported formats report the track id instead of the message
            val reportedValue = if (error == VideoDecoderError.UnsupportedVideoFormat) value.toString() else msg
            // Requires eventListener to be a VideoEventHandler whose manager's player is the
            // player type; the report is posted to the player instead of being handled here.
            val player = (eventListener as VideoEventHandler).manager.player as SyePlayer
            player.post(
                player.ErrorReportTask(error, reportedValue, "SyeVideoManager reporting error '${error.name}' with a value of: " +
                        "'$reportedValue'"))
            logger.debug(logTag, "enterErrorState end")
        }
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        // Work is split so decoding resumes on the decode thread while the size notification runs
        // on the listener thread.
        postTask(decodeThread, DecodeTask(this, null))
        postTask(eventListenerThread, Runnable {
            // Prefer the cropped size when crop values are present
            var width = format.getInteger(MediaFormat.KEY_WIDTH)
            // Crop values are inclusive, so for example crop-left 0 and crop-right 1919 give a
            // width of 1920 regardless of KEY_WIDTH.
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left")
            }
            var height = format.getInteger(MediaFormat.KEY_HEIGHT)
            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top")
            }
            logger.debug(logTag, "${Thread.currentThread().name}: onOutputFormatChanged ${width}x$height")
            (eventListener as VideoEventHandler).listener.onVideoStreamSizeChanged(width, height)
        })
    }

    /**
     * Queues at most one sample per call and needs a free input index, a queued sample, no drain
     * in progress and a codec.
     */
    internal fun maybeDecodeVideoSample(syncedLocalTime: Long) {
        if (freeInputIndices.isEmpty()) return
        if (videoFrameQueue.isEmpty()) return
        if (drainState != null) return


        decoder ?: return
        val sampleToDecode = videoFrameQueue.peek()!!
        // The head sample is stale when it is more than 60 ms behind the synced local time.
        if (sampleToDecode.localTimeMicros - syncedLocalTime < -60_000L) {
            val indexOfLastOldIDRFrame = indexOfLastOldIdrFrame(videoFrameQueue, syncedLocalTime)
            if (indexOfLastOldIDRFrame != null) {
                // Samples before the returned index are removed from the queue itself through
                // subList; for example index 3 drops the first three samples and the sample at
                // index 3 becomes the head.
                val droppedSamples = videoFrameQueue.subList(0, indexOfLastOldIDRFrame)
                val droppedCount = droppedSamples.size
                if (droppedCount > 0) {
                    droppedSamples.clear()
                    logger.warn(logTag, "maybeDecodeVideoSample: Preemptively dropping $droppedCount samples")
                    droppedFrameCount.getAndAdd(droppedCount)
                    // Returns without using an input buffer; decoding resumes on a later call.
                    return
                }
            }
        }
        // An empty sample is discarded without consuming an input index.
        if (sampleToDecode.data.isEmpty()) {
            logger.error(logTag, "maybeDecodeVideoSample: Received empty video sample")
            videoFrameQueue.remove()
            return
        }
        val currentDecoder = decoder!!

        // The index is taken now; on the drain path it carries the end-of-stream buffer, and if
        // queuing data fails it is put back at the front.
        val inputIndex = freeInputIndices.pollFirst()!!

        // Only a discontinuity after a previously queued sample is compared; the first sample
        // after a stop goes straight to the codec.
        if (pendingSample != null && sampleToDecode.isDiscontinuity) {
            // Discontinuity - decide what to do based on what the new format is
            val currentFormat = pendingSample!!.syeVideoSample.createMediaFormatWithExpectedMaxResolution(
                maxTrackResolution.width,
                maxTrackResolution.height
            )
            val newFormat = sampleToDecode.createMediaFormatWithExpectedMaxResolution(
                maxTrackResolution.width,
                maxTrackResolution.height
            )
            val videoDecoderUtil = VideoDecoderUtil
            val decoderInfo = currentDecoder.codecInfo
            var keepCodecResult = VideoDecoderUtil.KeepCodecResult.KEEP_CODEC_RESULT_NO
            if (!videoDecoderUtil.isFormatSupported(decoderInfo, newFormat)) {
                // Do not keep codec if the decoder doesn't support the new stream
                VideoDecoderUtil.logger.debug("VideoDecoderUtil", "Can keep codec: false:\n" +
                        "decoder cannot handle new format")
            } else if (null as Any? != null) {
                // Codec profiles are not compared, so this check never fails
                VideoDecoderUtil.logger.debug("VideoDecoderUtil", "Can keep codec: false:\n" +
                        "Switching to different codec profile")
            } else {
                // Seamless adaption needs the same MIME type ignoring case, adaptive playback or
                // an unchanged resolution, and equal csd0 data.
                val isSeamlessAdaptionSupported = if (currentFormat.mimeType.equals(newFormat.mimeType, ignoreCase = true)) {
                    val capabilities = videoDecoderUtil.getCodecCapabilities(decoderInfo, newFormat.mimeType)
                    val isAdaptivePlaybackSupported = capabilities?.isFeatureSupported("adaptive-playback") == true
                    // Without adaptive playback the resolution must stay the same
                    if (!isAdaptivePlaybackSupported &&
                        !(currentFormat.width == newFormat.width && currentFormat.height == newFormat.height)) {
                        false
                    } else {
                        currentFormat.csd0 == newFormat.csd0
                    }
                } else {
                    false
                }
                // The new stream must fit within the current codec configuration
                val canKeepCodec = isSeamlessAdaptionSupported &&
                        newFormat.width <= currentFormat.maxWidth &&
                        newFormat.height <= currentFormat.maxHeight &&
                        newFormat.maxInputSize <= currentFormat.maxInputSize
                VideoDecoderUtil.logger.debug(
                    "VideoDecoderUtil", "Can keep codec: $canKeepCodec:\n" +
                            " name: '${decoderInfo.name}'\n" +
                            " newWidth: '${newFormat.width}, " +
                            "currentMaxWidth: ${currentFormat.maxWidth}'\n" +
                            " newHeight: '${newFormat.height}, " +
                            "currentMaxHeight: ${currentFormat.maxHeight}'\n" +
                            " isSeamlessAdaptionSupported: " +
                            "'$isSeamlessAdaptionSupported'\n" +
                            " newMaxInputSize: '${newFormat.maxInputSize}', " +
                            "currentMaxInputSize: '${currentFormat.maxInputSize}'\n"
                )
                if (canKeepCodec) {
                    // Equal csd1 means the codec continues as is; differing csd1 still counts as
                    // requiring reconfiguration.
                    keepCodecResult = if (currentFormat.csd1 == newFormat.csd1) {
                        VideoDecoderUtil.KeepCodecResult.KEEP_CODEC_RESULT_YES_WITHOUT_RECONFIGURATION
                    } else {
                        VideoDecoderUtil.KeepCodecResult.KEEP_CODEC_RESULT_YES_WITH_RECONFIGURATION
                    }
                }
            }

            // Both NO and YES_WITH_RECONFIGURATION take this drain path; only
            // YES_WITHOUT_RECONFIGURATION continues feeding the same codec.
            if (keepCodecResult != VideoDecoderUtil.KeepCodecResult.KEEP_CODEC_RESULT_YES_WITHOUT_RECONFIGURATION) {
                // Drain the decoder before switching to the new track
                drainState = DrainState(sampleToDecode, syncedLocalTime, pendingSample!!.presentationTimeMicros)
                try {
                    // Queues an empty buffer flagged END_OF_STREAM so the codec outputs all frames
                    // already queued; a failure here is only logged and the drain state stays set.
                    currentDecoder.queueInputBuffer(inputIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } catch (e: Exception) {
                    logger.warn(logTag, "Failed to signal EOS")
                }
                return
            }
            logger.debug(logTag, "Track change: from '${pendingSample!!.syeVideoSample}' to '$sampleToDecode'. " +
                    "No reconfigure required - keeping same codec settings.")
        }

        // A null buffer or a codec exception returns before the sample is removed, so the sample
        // stays queued.
        val inputBuffer = try {
            currentDecoder.getInputBuffer(inputIndex) ?: run {
                logger.warn(logTag, "maybeDecodeVideoSample error: Null input buffer for an available index")
                return
            }
        } catch (e: MediaCodec.CodecException) {
            logger.warn(logTag, "maybeDecodeVideoSample error: decoder codec exception:, msg:${e.message}")
            return
        } catch (e: IllegalStateException) {
            logger.warn(logTag, "maybeDecodeVideoSample error: IllegalStateException: decoder is not in the running state, msg:${e.message}")
            return
        }

        // The sample leaves the queue only once a writable input buffer exists.
        videoFrameQueue.remove()

        try {
            // The sample data must fit the input buffer; on overflow the sample is lost, counted
            // as dropped, and its index returned to the front for reuse.
            inputBuffer.put(sampleToDecode.data)
            currentDecoder.queueInputBuffer(
                    inputIndex, 0, sampleToDecode.data.size,
                    sampleToDecode.localTimeMicros, 0)
            // Recorded only after a successful queueInputBuffer, keyed by the same timestamp the
            // output BufferInfo will carry.
            samplesAwaitingRender[sampleToDecode.localTimeMicros] = FrameTiming(
                sampleToDecode.displayImmediately,
                sampleToDecode.decodeOnly
            )
        } catch (e: BufferOverflowException) {
            logger.warn(logTag, "maybeDecodeVideoSample(): frame dropped - unable to populate input buffer - format has too small buffer configured?")
            droppedFrameCount.incrementAndGet()
            freeInputIndices.addFirst(inputIndex)
        } catch (e: Exception) {
            logger.warn(logTag, "maybeDecodeSample(): frame dropped - bug in HW decoder? $e")
            droppedFrameCount.incrementAndGet()
            freeInputIndices.addFirst(inputIndex)
        }

        // Remember this sample together with the highest presentation time queued so far
        val prevTimestampMicros = pendingSample?.presentationTimeMicros ?: 0
        // Keeps a running maximum; for example a previous value of 40_000 and a new sample at
        // 33_000 keep 40_000.
        val presentationTimeMicros =
            if (sampleToDecode.localTimeMicros > prevTimestampMicros)
                sampleToDecode.localTimeMicros
            else prevTimestampMicros
        pendingSample = PendingSample(sampleToDecode, presentationTimeMicros)
    }

    /**
     * Flushes with true, so queued samples are discarded along with the codec.
     */
    internal fun releaseDecoder() {
        stopDecoderAndFlushBuffers(true)
        decoder?.release()
        decoder = null
    }

    internal fun setState(state: DecoderState) {
        logger.debug(logTag, "Going from state '${this.state.name}' --> '${state.name}'")
        this.state = state
    }

    /**
     * A task rejected by the executor is only logged with the thread type and current state and is
     * not run.
     */
    internal fun postTask(executor: ExecutorService, task: Runnable) {
        try {
            executor.submit(task)
        } catch (e: RejectedExecutionException) {
            val threadType = if (executor == decodeThread) "Decode" else "Callback"
            logger.debug(logTag, "${Thread.currentThread()}: Unable to submit task on '$threadType' thread in state $state: ${e.message}")
        }
    }

    /**
     * The renderer is stopped before the codec so it no longer handles output from the codec being
     * stopped.
     */
    private fun stopDecoderAndFlushBuffers(flushFrameQueue: Boolean) {
        renderer.stop()
        try {
            logger.debug(logTag, "stopDecoderAndFlushBuffers($flushFrameQueue): Stopping decoder")
            decoder?.stop()
            logger.debug(logTag, "Decoder stopped")
        } catch (e: IllegalStateException) {
            logger.debug(logTag, "Stop decoder failed: ${e.message}")
        }
        if (flushFrameQueue) {
            videoFrameQueue.clear()
        }
        // Input indices from the stopped codec are invalid for any later session, so they are
        // dropped.
        freeInputIndices.clear()
        samplesAwaitingRender.clear()
        // Reset sync variables
        drainState = null
        // Clearing pendingSample means the first sample of the next session is not treated as a
        // discontinuity against the old track.
        pendingSample = null
    }

    /**
     * Handles the error on the decode thread so it runs after any buffer tasks already posted.
     */
    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        postTask(decodeThread, Runnable {
            val errorType = VideoDecoderError.PlatformException
            val lastSample = pendingSample?.syeVideoSample
            // A recoverable error with a known last sample resets the codec and starts a new
            // session for that sample, keeping the codec if it supports the format; a reset
            // failure ends in the error state.
            if (e.isRecoverable && lastSample != null) {
                logger.warn(logTag, "Decoder received a recoverable error: ${e.message}: starting new decoding session")
                try {
                    codec.reset()
                } catch (resetError: Exception) {
                    enterErrorState(errorType, -1L, "Decoder received error: '${resetError.message}'")
                    return@Runnable
                }
                startNewDecodingSession(this, lastSample, maxTrackResolution, false)
            } else {
                // Non-recoverable errors, or errors before any sample was queued, go to the error
                // state with the severity and a readable reason for the two resource error codes.
                val severity = if (e.isTransient) "transient" else "fatal"
                val reason = when (e.errorCode) {
                    MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE -> "insufficient resources"
                    MediaCodec.CodecException.ERROR_RECLAIMED -> "reclaimed resources"
                    else -> e.errorCode.toString()
                }
                enterErrorState(errorType, -1L,
                    "Decoder received a $severity error: '${e.message}' - '$reason' - '${e.diagnosticInfo}'")
            }
        })
    }

    /**
     * Indices are accepted only in EXECUTING state and from the current codec, then an immediate
     * decode attempt uses the new index.
     */
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        postTask(decodeThread, Runnable {
            if (state != DecoderState.EXECUTING) {
                logger.debug(logTag, "Received available input buffer in state: ${state.name}")
                return@Runnable
            }
            // Events from a codec that has since been replaced or released are ignored by
            // identity.
            if (codec != decoder) {
                logger.debug(logTag, "Received available input buffer from old decoder")
                return@Runnable
            }
            freeInputIndices.add(index)
            maybeDecodeVideoSample(SyeAPI.getSyncTimeMicros())
        })
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        postTask(decodeThread, Runnable {
            if (state != DecoderState.EXECUTING) {
                logger.debug(logTag, "Received available output buffer in state: ${state.name}")
                return@Runnable
            }
            if (codec != decoder) {
                logger.debug(logTag, "Received available output buffer from old decoder")
                return@Runnable
            }
            // Removing the entry keeps the map from growing; an unmatched timestamp renders with
            // both flags false.
            val frameTiming = samplesAwaitingRender.remove(info.presentationTimeUs)
                ?: FrameTiming(displayImmediately = false, decodeOnly = false)
            renderer.renderOutputBuffer(codec, index, info, frameTiming)
        })
    }

    /**
     * Handler for init messages.
     */
    private class CodecCreator(looper: Looper,
                               private val videoFormat: VideoFormat,
                               private val codecCallbackHandler: MediaCodec.Callback
    ): Handler(looper) {
        /**
         * Guards the handoff of codecReady between the handler thread that creates the codec and
         * the thread waiting in awaitCodec.
         */
        private val lock = Object()

        private var codecReady = false
        private var codec: MediaCodec? = null
        private var pendingError: Exception? = null

        /**
         * Posts a creation request to the handler's looper and blocks until it completes; a stored
         * creation exception is rethrown to the caller instead of returning a codec.
         */
        fun awaitCodec(): MediaCodec {
            // Create the codec on the handler's thread and wait until it is done
            codecReady = false
            // The message content is ignored, since handleMessage creates a codec for any message.
            sendEmptyMessage(0)
            synchronized(lock) {
                while (!codecReady) {
                    try {
                        lock.wait()
                    } catch (e: InterruptedException) {
                    }
                }
            }
            pendingError?.let {
                throw it
            }
            return codec!!
        }
        /**
         * Runs on the looper thread; the codec is created and given the callback there, and any
         * exception is stored for awaitCodec instead of escaping the handler.
         */
        override fun handleMessage(msg: Message) {
            try {
                val result = VideoDecoderFactory.factory.createDecoder(videoFormat)
                result.setCallback(codecCallbackHandler)
                codec = result
            } catch (e: Exception) {
                pendingError = e
            }
            // codec or pendingError is written before this block, and setting the flag under the
            // lock lets the waiting thread see those values once it wakes.
            synchronized(lock) {
                codecReady = true
                lock.notifyAll()
            }
        }
    }
}
