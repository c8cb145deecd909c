/*
 * Snaps frame release times onto the display's vsync grid. A background sampler records the latest
 * Choreographer frame time. adjustTimestamp moves that time from System.nanoTime onto the client
 * sync clock, then rounds the release time to a whole number of vsync periods from it. Renderers
 * pass the result back to MediaCodec after converting it again.
 */
package decoder.pipeline

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.view.Choreographer
import com.valvovik.sye.syeClient.SyeAPI
import kotlin.math.roundToLong

/**
 * Aligns frame release times with the display's vsync. Times are on the client's sync clock
 * ([SyeAPI.getSyncTimeMicros]); the sampled vsync is moved onto it.
 */
class FrameTiming2(displayRefreshRate: Float) {
    /**
     * When false, adjustTimestamp only converts microseconds to nanoseconds.
     */
    var enabled = true
    val vsyncSampler = VsyncSampler()
    /**
     * One vsync period in nanoseconds; at 60 Hz this is 16_666_666.
     */
    private val vsyncDurationNs = (1_000_000_000.0 / displayRefreshRate).toLong()

    /**
     * Returns, in sync-clock nanoseconds, the vsync closest to [releaseTimeUs]; unchanged while
     * disabled or before the first vsync is sampled.
     */
    fun adjustTimestamp(@Suppress("UNUSED_PARAMETER") framePtsMs: Long, releaseTimeUs: Long): Long {
        val releaseNs = releaseTimeUs * 1000
        val vsyncNs = vsyncSampler.sampledVsyncTimeNs
        // A sampled time of 0 means doFrame has not run yet, which happens whenever message 1 has
        // not been sent.
        if (!enabled || vsyncNs == 0L) return releaseNs
        // The sample is on the System.nanoTime clock. Adding the offset between sync time and
        // nanoTime at this moment places the same instant on the sync clock.
        val syncVsyncNs = vsyncNs - System.nanoTime() + SyeAPI.getSyncTimeMicros() * 1000
        // Rounds to the nearest period. At 60 Hz, a release 40_000_000 ns after the vsync is 2.4
        // periods, which rounds to 2, so the result is the vsync plus 33_333_332 ns.
        return syncVsyncNs + ((releaseNs - syncVsyncNs).toDouble() / vsyncDurationNs).roundToLong() * vsyncDurationNs
    }

    /**
     * Samples vsync times on its own thread; message 1 starts sampling (every 500 ms).
     */
    class VsyncSampler : Choreographer.FrameCallback, Handler.Callback {
        /**
         * The handler runs on its own looper thread, so the Choreographer used in handleMessage
         * and doFrame is that thread's instance.
         */
        val handler = Handler(HandlerThread("VsyncSampler").apply { start() }.looper, this)

        /**
         * Written on the sampler thread and read by adjustTimestamp on the renderer's thread, so
         * it is volatile.
         */
        @Volatile
        var sampledVsyncTimeNs = 0L

        override fun handleMessage(msg: Message): Boolean {
            // Other message codes are left unhandled so the Handler can treat them normally.
            if (msg.what != 1) return false
            Choreographer.getInstance().postFrameCallback(this)
            return true
        }

        override fun doFrame(frameTimeNanos: Long) {
            sampledVsyncTimeNs = frameTimeNanos
            // Reposts itself, so after one start message sampling repeats every 500 ms until the
            // thread ends.
            Choreographer.getInstance().postFrameCallbackDelayed(this, 500)
        }
    }
}
