package decoder.pipeline

import android.media.MediaFormat
import android.view.Surface
import app.listeners.Logger2
import app.logging.LogCategory.LogCategoryType
import app.view.display.DisplaySurface
import app.view.impl.SurfaceReceiverImpl
import com.valvovik.sye.syeClient.SyePlayer
import com.valvovik.sye.syeClient.view.ISyeDisplaySettings
import com.valvovik.sye.syeClient.video.SyeVideoSample
import decoder.pipeline.AsyncVideoDecoder.DecoderState

/**
 * The video side of a [SyePlayer]: one [AsyncVideoDecoder] per attached display that has a
 * surface, each fed every video sample.
 */
class VideoManager(val player: SyePlayer, private val useFrameReleaseHelper: Boolean, private val useFrameRelease: Boolean) {
    /**
     * The player id appears in the tag to tell managers apart in logs.
     */
    val logTag = "SyeVideoManager_P${player.id}"
    val logger: Logger2 = Logger2.configurer.createLogger(logTag, LogCategoryType.Video)
    /**
     * Maps each display to its decoder. All methods that touch it are synchronized on the manager.
     */
    private val decoders = HashMap<DisplaySurface, AsyncVideoDecoder>()
    /**
     * Only grows, so each new decoder within this manager gets a new number; the first surface
     * gets 1.
     */
    private var surfaceCount = 0

    fun attach(display: DisplaySurface) {
        // The receiver is built with this manager and the display, the pair later given to
        // onSurfaceAvailable and onSurfaceDestroyed.
        display.setSurfaceReceiver(SurfaceReceiverImpl(this, display))
    }

    fun detach(display: DisplaySurface) {
        // Frees the display's decoder before the display itself is torn down.
        onSurfaceDestroyed(display)
        display.teardown()
    }

    /**
     * A new surface replaces the display's decoder; the decoder is sized for the largest AVC
     * frame the device decodes.
     */
    @Synchronized
    fun onSurfaceAvailable(display: DisplaySurface, surface: Surface) {
        logger.debug(logTag, "onSurfaceAvailable")
        // The old decoder is released on its own decode thread, so samples already queued there
        // are handled before it stops.
        decoders.remove(display)?.let { release(it) }
        // Gravity is read only here and in onDisplaySettingsChanged.
        decoders[display] = AsyncVideoDecoder(++surfaceCount, display.displaySettings.gravity, surface,
            VideoDecoderUtil.resolveFrameSize(MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0), useFrameReleaseHelper,
            true, VideoEventHandler(this, display), useFrameRelease)
    }

    /**
     * Takes effect with the next decoding session.
     */
    @Synchronized
    fun onDisplaySettingsChanged(display: DisplaySurface, displaySettings: ISyeDisplaySettings) {
        // A display with no decoder is ignored.
        decoders[display]?.videoGravity = displaySettings.gravity
    }

    @Synchronized
    fun onSurfaceDestroyed(display: DisplaySurface) {
        decoders.remove(display)?.let { release(it) }
    }

    @Synchronized
    fun pushSample(sample: SyeVideoSample) {
        // Every decoder gets the same sample object, each on its own decode thread. With no
        // decoders the sample is dropped.
        decoders.values.forEach { it.postTask(it.decodeThread, DecodeTask(it, sample)) }
    }

    @Synchronized
    fun releaseAll() {
        // release only posts tasks, so this returns before any codec is actually freed.
        decoders.values.forEach { release(it) }
        decoders.clear()
    }

    private fun release(decoder: AsyncVideoDecoder) {
        decoder.postTask(decoder.decodeThread, Runnable {
            // TERMINATED is set before the codec is released so that DecodeTasks still queued
            // return at once.
            decoder.setState(DecoderState.TERMINATED)
            decoder.releaseDecoder()
            decoder.decodeThread.shutdown()
            decoder.eventListenerThread.shutdown()
            decoder.codecCallbackThread.quitSafely()
        })
    }
}
