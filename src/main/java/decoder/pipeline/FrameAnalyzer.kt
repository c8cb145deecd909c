package decoder.pipeline

import app.listeners.Logger2
import app.logging.LogCategory.LogCategoryType
import com.valvovik.sye.syeClient.SyeAPI
import java.util.concurrent.TimeUnit

/**
 * Decode and render logic depending on timing of frames
 * */
class FrameAnalyzer(
    analyzerId: Int,
    private val onFirstFrameRendered: (syncTimeUs: Long) -> Unit
) {

    companion object {

        /**
         * Maximum time buffer for rendering a frame from current time (micro seconds)
         **/
        private const val DISPLAY_THRESHOLD_US = 30000

        /**
         * Maximum time we are allowed to be behind to show this frame instead of dropping it (micro seconds, 30 ms)
         **/
        private const val RENDER_IMMEDIATELY_THRESHOLD_US = 30000
    }

    /**
     * Result from analyzing the frame timing and decode/render requirements
     * */
    enum class FrameAction {
        /**
         * Drop this frame - do not render or decode
         * For example if frames arrive out of order
         * */
        DROP,

        /**
         * Decode this frame, but don't render.
         * */
        DECODE_ONLY,

        /**
         * Render as soon as possible. Used for first frame which do not need sync
         * */
        RENDER_IMMEDIATELY,

        /**
         * Render frame waiting until the given rendering time
         * */
        RENDER_AT_PTS,

        /**
         * Frame should be sent to renderer later
         * */
        RETRY_LATER
    }

    /**
     * PTS for which 'RENDER_AT_TIME' no information available
     * */
    private val noPts = -1L

    /**
     * Last used Presentation Time Stamp, in µs
     * Used to fix duplicate PTSs
     * */
    private var previousPtsUs = 0L

    /**
     * Set from arrivalTimeMs after every analyze call and starts at 0.
     */
    private var previousArrivalUs = 0L


    /**
     * Last render time in microseconds.
     **/
    private var lastRenderedUs: Long = 0

    /**
     * For immediate first frame
     */
    private var firstFrame = true


    private val tag = "VideoFrameAnalyzer_P$analyzerId"

    private val logger = Logger2.configurer.createLogger(tag, LogCategoryType.Video)

    init {
        logger.debug(tag, "Creating new frame analyzer")
    }

    /**
     * Analyze the timestamp of the incoming frame and whether it should be decoded or not
     *
     * @param arrivalTimeMs          Arrival time of the frame to analyze.
     * @param dtsOffsetUs     DTS offset of the frame.
     * @param displayImmediately Render frame as soon as possible?
     * @param decodeOnly         Decode the frame, do not render?
     * @param frameTiming        Holds timing information for frame
     * @throws InterruptedException If the sleep between frames fails.
     * @return Result to telling if the frame should be dropped/decoded/rendered
     */
    @Throws(InterruptedException::class)
    fun analyze(
        arrivalTimeMs: Long,
        dtsOffsetUs: Int,
        displayImmediately: Boolean,
        decodeOnly: Boolean,
        frameTiming: FrameTiming2?
    ): Pair<FrameAction, Long> {

        /**
         * Holds PTS for render in micro seconds (µs)
         */
        // Arrival time minus 33 ms and the DTS offset
        var compositionTimeUs = arrivalTimeMs - 33000L - (dtsOffsetUs / 1000)
        // Stays 0 unless frameTiming is given or the PTS is corrected below.
        var assignedCompTime = 0L

        if (frameTiming != null) {
            /**
             * Get PTS in nano seconds from the frameTiming object.
             * */
            val arrivalTimeUs = arrivalTimeMs*1000 - dtsOffsetUs
            assignedCompTime = frameTiming.adjustTimestamp(arrivalTimeUs / 1000, arrivalTimeUs)
            /**
             * Calculate PTS in microseconds from nanoseconds value
             * */
            compositionTimeUs = assignedCompTime / 1000
        }

        // Sync time in micro seconds
        var currentTimeUs = SyeAPI.getSyncTimeMicros()
        // Positive means the frame is due in the future and negative means it is late. Example:
        // PTS 1,050,000 µs at sync time 1,000,000 µs is 50,000 µs ahead. This is computed before
        // the PTS correction below, so a corrected frame is judged by its original timing.
        val framePTSIsBehindAudioByUs = compositionTimeUs - currentTimeUs
        // Check if this frame is too late to display, if so we render it if it's at least one second since the last frame.
        val framePTSIsTooFarBehindByUs = framePTSIsBehindAudioByUs < -RENDER_IMMEDIATELY_THRESHOLD_US
        // previousArrivalUs holds the previous call's arrivalTimeMs. Decode-only frames are never
        // treated as out of order.
        val isEarlierThanPreviousFrame = arrivalTimeMs < previousArrivalUs && !decodeOnly

        // Correct frame PTS if it is before the previous frame's, by setting it to 1 ms later
        if (!isEarlierThanPreviousFrame && compositionTimeUs < previousPtsUs) {
            // Example: previous PTS 2,000,000 µs and this PTS 1,990,000 µs give 2,001,000 µs, so
            // PTS keeps increasing.
            compositionTimeUs = previousPtsUs + 1000
            // Kept in step with the corrected PTS because RENDER_AT_PTS returns this value, which
            // is 1000 times the PTS.
            assignedCompTime = compositionTimeUs * 1000
        }

        /**
         * Render immediately for first frame - send to display/renderer immediately, don't synch to audio.
         * */
        try {

            // Checked before the out-of-order test, so a forced or first frame is always rendered,
            // even if it arrived early.
            if (displayImmediately || firstFrame) {
                firstFrame = false
                logger.debug(tag, "Display immediately/First frame: Displaying frame that should have been rendered '"
                        + framePTSIsBehindAudioByUs/1000 + "' ms from now")
                // The callback receives the sync time, not the frame PTS. lastRenderedUs also
                // restarts the one-second window for late frames.
                onFirstFrameRendered(currentTimeUs)
                lastRenderedUs = currentTimeUs
                return Pair(FrameAction.RENDER_IMMEDIATELY, noPts)
            }

            // Drop frames that arrive before the previous frame
            if (isEarlierThanPreviousFrame) {
                logger.warn(tag, "WARNING: Received frame with PTS before the previous frame PTS - " +
                        "PTS: '" + compositionTimeUs + "', prevPTS: '" + previousPtsUs + "'" +
                        ", diff: '" + (previousPtsUs - compositionTimeUs) + "'")

                return Pair(FrameAction.DROP, noPts)
            }

            // Handle frames that aren't to be rendered
            if (decodeOnly) {
                return Pair(FrameAction.DECODE_ONLY, noPts)
            }

            // Do not display frame if it is too old (current time is over frame PTS + display threshold)
            if (framePTSIsTooFarBehindByUs) {
                // Display late frame once per second (calculated from last render time)
                return if (currentTimeUs - lastRenderedUs >= 1000000L) {
                    // Example: last render at 5,000,000 µs and now 6,000,000 µs lets one late
                    // frame through, and later late frames within the next second are dropped.
                    logger.debug(tag, "Behind real time and 1 second since last frame: showing late frame" +
                            ". Pts is '" + framePTSIsBehindAudioByUs / 1000 + "' ms from now")
                    lastRenderedUs = currentTimeUs
                    Pair(FrameAction.RENDER_IMMEDIATELY, noPts)
                } else {
                    Pair(FrameAction.DROP, noPts)
                }
            }
            // Retry later if the presentation time of the frame is still too far into the future.
            if (framePTSIsBehindAudioByUs > DISPLAY_THRESHOLD_US) {
                // Delay until the rendering time begins
                return Pair(FrameAction.RETRY_LATER, TimeUnit.MICROSECONDS.toNanos(framePTSIsBehindAudioByUs - DISPLAY_THRESHOLD_US))
            }

            // Sleep until 10 ms before the frame's presentation time.
            val sleepForMs = framePTSIsBehindAudioByUs / 1000 - 10
            // Frames more than 30 ms ahead already got RETRY_LATER, with the wait in nanoseconds
            // until 30 ms before PTS. Example: a frame 25 ms ahead sleeps 15 ms, and one 10 ms
            // ahead or less does not sleep.
            if (sleepForMs > 0) {
                try {
                    Thread.sleep(sleepForMs)
                } catch (e: InterruptedException) {
                    logger.debug(tag, "FrameAnalyzer sleep was interrupted - render thread has probably been shut down by stopDecoder()")
                    // Rethrown so the caller stops, but the finally block still records this
                    // frame's PTS and arrival.
                    throw e
                }
            }

            // Stores the frame PTS, unlike the immediate-render paths, which store the sync time.
            lastRenderedUs = compositionTimeUs
            return Pair(FrameAction.RENDER_AT_PTS, assignedCompTime)
        } finally {
            // Runs on every return and on exceptions, including drops, so the next call always
            // compares against this frame.
            previousPtsUs = compositionTimeUs
            previousArrivalUs = arrivalTimeMs
        }
    }
}
