/*
 * Exposes a native player handle as an ISyePlayer. The playback commands call NativeSyePlayer with
 * the handle and then start a fixed-delay schedule on a single-thread executor. The native
 * callbacks arriving there set the cached state, fan events out through the multicast listener,
 * render captions on the attached views and push audio and video samples into the two managers.
 * The caption view list and the texture surface map are shared between caller threads and that
 * thread, and this object's monitor guards them. Once teardown has run, polling cannot restart and
 * the executor takes no new tasks.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import app.audio.AudioManager2
import app.audio.AudioStreamInfo
import app.audio.AudioTrackInfo
import app.audio.parseJson
import app.captions.json.JsonCaptionData
import app.codec.decoder.error.VideoDecoderError
import app.listeners.Logger2
import app.listeners.MulticastListener
import app.view.display.DisplaySurface
import app.view.display.TextureViewDisplaySurface
import com.valvovik.sye.syeClient.audio.ISyeAudioPreferences
import com.valvovik.sye.syeClient.audio.SyeAudioPreferences
import com.valvovik.sye.syeClient.audio.SyeAudioSample
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.internal.NativeSyePlayer
import com.valvovik.sye.syeClient.metrics.SyeMetrics
import com.valvovik.sye.syeClient.notification.SyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.*
import com.valvovik.sye.syeClient.status.SyeFrontendInfo
import com.valvovik.sye.syeClient.timeshift.SyeTimelineInfo
import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo
import com.valvovik.sye.syeClient.video.SyeVideoSample
import com.valvovik.sye.syeClient.video.SyeVideoStreamInfo
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeDisplaySettings
import decoder.pipeline.VideoManager
import org.json.JSONArray
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The [ISyePlayer] of [SyeAPI.createPlayer]. Commands go to the native player; a poll thread runs
 * [PollTask]s in which the native player calls the `on*` methods below with its events and
 * samples. Events fan out through [multicastListener]; samples go to the audio and video
 * pipelines, which play them in Java.
 */
class SyePlayer(syeSystem: SyeSystem, private val config: SyePlayerConfig, errorListener: IErrorListener,
                @Suppress("UNUSED_PARAMETER") activity: Activity) : ISyePlayer {
    /**
     * Ids come from one counter shared by all players, so the first player built in a process gets
     * id 1 and tag "SyePlayer_P1", and the next gets 2.
     */
    val id = nextId.incrementAndGet()
    val tag = "SyePlayer_P$id"
    val logger: Logger2 = Logger2.configurer.getInstance()
    /**
     * The error listener passed to the constructor is registered before any other listener can be
     * added.
     */
    val multicastListener = MulticastListener().apply { errorListeners.add(errorListener) }

    /**
     * These flags are set from caller threads and read on the poll thread, hence volatile.
     */
    @Volatile var released = false
    @Volatile var paused = false
    /**
     * While this is set, startPolling schedules nothing; resumePlayback clears it.
     */
    @Volatile var pollPaused = false

    /**
     * The player passes itself so the native side can call the on* callbacks below.
     */
    private val handle = NativeSyePlayer.create(config.nativeConfigHandle, syeSystem.syeDomain.baseUrl, syeSystem.token, this)
    /**
     * One thread runs the polls, the posted tasks and the final destroy in submission order, so
     * two callbacks never run at the same time.
     */
    private val pollThread = Executors.newSingleThreadScheduledExecutor()
    /**
     * This is non-null while a poll schedule is active, and startPolling uses it to avoid
     * scheduling a second one.
     */
    private var pollFuture: ScheduledFuture<*>? = null
    /**
     * Only onStateChange assigns this, on the poll thread.
     */
    private var state = SyePlayerState.Stopped
    private val audioManager = AudioManager2(id)
    private val videoManager = VideoManager(this, config.smoothFrameRendering, config.enableVideoRenderV2)
    /**
     * Each TextureView maps to one display surface, so attaching a view twice reuses its surface
     * and detach can hand videoManager the same surface it was given.
     */
    private val textureDisplays = HashMap<TextureView, DisplaySurface>()
    private val captionViews = ArrayList<SyeClosedCaptionView>()

    override fun addListener(listener: IStatusListener) { multicastListener.statusListeners.add(listener) }
    override fun addListener(listener: IErrorListener) { multicastListener.errorListeners.add(listener) }
    override fun addListener(listener: IStateChangeListener) { multicastListener.stateChangeListeners.add(listener) }
    override fun addListener(listener: IEgressInfoListener) { multicastListener.egressInfoListeners.add(listener) }
    override fun addListener(listener: IAudioTrackListener) { multicastListener.audioTrackListeners.add(listener) }
    override fun addListener(listener: IVideoTrackListener) { multicastListener.videoTrackListeners.add(listener) }
    override fun addListener(listener: IClosedCaptionListener) { multicastListener.closedCaptionListeners.add(listener) }
    override fun addListener(listener: IDTVClosedCaptionListener) { multicastListener.dtvClosedCaptionListeners.add(listener) }
    override fun addListener(listener: INotificationListener) { multicastListener.notificationListeners.add(listener) }
    override fun addListener(listener: ITimelineListener) { multicastListener.timelineListeners.add(listener) }
    override fun addListener(listener: ITeardownListener) { multicastListener.teardownListeners.add(listener) }
    override fun removeListener(listener: IStateChangeListener) { multicastListener.stateChangeListeners.remove(listener) }

    /**
     * The view must be a [DisplaySurface] such as [com.valvovik.sye.syeClient.view.SyeVideoSurfaceView].
     */
    override fun attach(view: SurfaceView) = videoManager.attach(view as DisplaySurface)

    @Synchronized
    override fun attach(view: TextureView) {
        // getOrPut builds the TextureViewDisplaySurface, with default display settings, only on
        // the first attach of a view.
        videoManager.attach(textureDisplays.getOrPut(view) { TextureViewDisplaySurface(view, SyeDisplaySettings()) })
    }

    @Synchronized
    override fun attach(view: SyeClosedCaptionView) { captionViews.add(view) }

    /**
     * As in attach, the cast throws ClassCastException for a SurfaceView that is not a
     * DisplaySurface.
     */
    override fun detach(view: SurfaceView) = videoManager.detach(view as DisplaySurface)

    /**
     * Detaching a view that was never attached finds no surface and leaves videoManager untouched.
     */
    @Synchronized
    override fun detach(view: TextureView) { textureDisplays.remove(view)?.let { videoManager.detach(it) } }

    @Synchronized
    override fun detach(view: SyeClosedCaptionView) {
        captionViews.remove(view)
        // The view's last caption is blanked, since onCaption stops reaching the view once it is
        // removed.
        view.clearText()
    }

    override fun playFromLive(channelId: String) {
        // Each play command asks the native player first and then starts polling so that its
        // events and samples flow. startPolling ignores the call if a schedule already exists.
        NativeSyePlayer.playFromLive(handle, channelId)
        startPolling()
    }

    override fun playFromUtcTime(channelId: String, utcTimeMillis: Long) {
        NativeSyePlayer.playFromUtcTime(handle, channelId, utcTimeMillis)
        startPolling()
    }

    override fun start() {
        NativeSyePlayer.start(handle)
        startPolling()
    }

    /**
     * Pause and stop leave the poll schedule in place.
     */
    override fun pause() = NativeSyePlayer.pause(handle)

    override fun playResume() {
        NativeSyePlayer.playResume(handle)
        startPolling()
    }

    override fun stop() = NativeSyePlayer.stop(handle)

    /**
     * Stops polling; after the running poll, releases the native player, then tells the teardown
     * listeners. The pipelines are released on the main thread after that poll and after any audio
     * decoder start it posted there. Later calls do nothing.
     */
    override fun teardown() {
        synchronized(this) {
            // The check and the set happen under the monitor, so concurrent teardown calls let
            // exactly one through.
            if (released) return
            released = true
        }
        // cancel(false) lets a poll already in progress finish, and the task below is queued
        // behind it on the same thread.
        stopPolling()
        pollThread.execute {
            Handler(Looper.getMainLooper()).post { releaseResources() }
            NativeSyePlayer.destroy(handle)
            multicastListener.onTeardown()
        }
        // shutdown still runs the queued destroy task, but later schedule and post calls throw
        // RejectedExecutionException.
        pollThread.shutdown()
    }

    override fun updateSyeSystem(syeSystem: SyeSystem) =
        NativeSyePlayer.updateSyeSystem(handle, syeSystem.syeDomain.baseUrl, syeSystem.token)

    override fun getPlayerState() = state

    override fun isInErrorState() = state == SyePlayerState.Error

    override fun getMetrics(): ISyeMetrics = SyeMetrics(getStatistics())

    /**
     * This returns the native metrics string unchanged; getMetrics wraps the same string in
     * SyeMetrics.
     */
    override fun getStatistics(): String = NativeSyePlayer.getMetrics(handle)

    /**
     * A null from the native call yields null without parsing.
     */
    override fun getVideoStreamInfo(): ISyeVideoStreamInfo? =
        NativeSyePlayer.getVideoStreamInfo(handle)?.let { SyeVideoStreamInfo.parseJson(it) }

    override fun getAudioPreferences(): ISyeAudioPreferences = config.audioPreferences

    override fun setAudioPreferences(audioPreferences: ISyeAudioPreferences) {
        // A new preferences object is built from the three fields, so later changes to the
        // caller's object do not reach the config.
        config.audioPreferences = SyeAudioPreferences(audioPreferences.language, audioPreferences.codec, audioPreferences.channels)
    }

    /**
     * Applies to the audio decoders built from now on.
     */
    override fun setAudioVolume(volume: Float) {
        audioManager.volume = volume
    }

    override fun setClosedCaptionsEnabled(enabled: Boolean) {
        NativeSyePlayer.setClosedCaptionsEnabled(handle, enabled)
        // Turning captions off also blanks every attached view; turning them on leaves the views
        // alone until the next caption arrives.
        if (!enabled) synchronized(this) { captionViews.forEach { it.clearText() } }
    }

    override fun setSelectedCCType(ccType: CCType) = NativeSyePlayer.setSelectedCCType(handle, ccType.value)

    override fun cacheThumbnailsForInterval(startUtcMillis: Long, endUtcMillis: Long) =
        NativeSyePlayer.cacheThumbnailsForInterval(handle, startUtcMillis, endUtcMillis)

    override fun getAllScteChannelInfo(): List<ISyeScteChannelInfo> {
        // The native call returns a JSON array of objects, and each "channelId" becomes one entry.
        // For example, [{"channelId":3},{"channelId":7}] gives ids 3 and 7, and an empty array
        // gives an empty list. An element without the key throws JSONException.
        val channels = JSONArray(NativeSyePlayer.getScteChannelInfo(handle))
        return (0 until channels.length()).map { val id = channels.getJSONObject(it).getInt("channelId"); ISyeScteChannelInfo { id } }
    }

    /**
     * This runs a poll task once on the poll thread, outside the fixed-delay schedule.
     */
    fun schedule(task: PollTask) {
        pollThread.execute(task)
    }

    /**
     * Runs [task] on the player's event thread.
     */
    fun post(task: Runnable) {
        pollThread.execute(task)
    }

    @Synchronized
    fun stopPolling() {
        // Clearing the field lets a later startPolling create a new schedule.
        pollFuture?.cancel(false)
        pollFuture = null
    }

    @Synchronized
    private fun startPolling() {
        // This returns early while a schedule exists, while polls are paused or after teardown.
        if (pollFuture != null || pollPaused || released) return
        // The first poll runs at once, and each later one starts 10 ms after the previous one
        // finishes, so a slow poll delays the next one instead of overlapping it.
        pollFuture = pollThread.scheduleWithFixedDelay(PollTask(this, "poll"), 0, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
    }

    internal fun poll() {
        // Once teardown has set released, a poll skips the native call, so polls running after
        // teardown never reach the handle that the queued task destroys.
        if (!released) NativeSyePlayer.poll(handle)
    }

    /**
     * Drops the decoders; the displays' next surfaces and the next audio discontinuity rebuild them.
     */
    fun releaseResources() {
        videoManager.releaseAll()
        audioManager.release()
    }

    fun resumePlayback() {
        // pollPaused is cleared before playResume because startPolling returns early while it is
        // set.
        paused = false
        pollPaused = false
        // A stopped player is not resumed here and needs a play or start call.
        if (state != SyePlayerState.Stopped) playResume()
    }

    /**
     * Reports a video decoder failure as the player error of the same name.
     */
    inner class ErrorReportTask(private val error: VideoDecoderError, private val value: String, private val message: String) : Runnable {
        override fun run() {
            logger.error(tag, message)
            // valueOf throws IllegalArgumentException if SyePlayerError has no constant with the
            // decoder error's name.
            multicastListener.onError(SyePlayerError.valueOf(error.name), value)
        }
    }

    // Called by the native player during a poll.

    fun onStateChange(from: Int, to: Int) {
        // The cached state is set before the listeners run, so a listener calling getPlayerState
        // sees the new state.
        state = SyePlayerState.fromValue(to)
        multicastListener.onStateChange(SyePlayerState.fromValue(from), state)
    }

    fun onError(error: Int, message: String) = multicastListener.onError(SyePlayerError.fromValue(error), message)

    fun onErrorRetry(error: Int, message: String, retryCount: Int) =
        multicastListener.onErrorRetry(SyePlayerError.fromValue(error), message, retryCount)

    fun onStreamingError(error: Int, message: String) = multicastListener.onStreamingError(SyePlayerError.fromValue(error), message)

    fun onFrontendError(error: Int, frontendInfo: String, message: String) {
        // If the frontend info parses to null, the event is dropped and no listener hears of it.
        SyeFrontendInfo.parseJson(frontendInfo)?.let { multicastListener.onFrontendError(SyePlayerError.fromValue(error), it, message) }
    }

    fun onFrontendSuccess(frontendInfo: String) {
        SyeFrontendInfo.parseJson(frontendInfo)?.let { multicastListener.onFrontendSuccess(it) }
    }

    fun onEgressAllocated(egressId: Int) = multicastListener.onEgressAllocated(egressId)

    fun onEgressContact(egressId: Int) = multicastListener.onEgressContact(egressId)

    fun onTimeToFirstFrame(egressId: Int, frameTime: Int) = multicastListener.onTimeToFirstFrame(egressId, frameTime)

    fun onAudioStreamChange(json: String) = multicastListener.onAudioStreamChange(AudioStreamInfo.parseJson(json))

    fun onAvailableAudioTracks(json: String) = multicastListener.onAvailableAudioTracks(AudioTrackInfo.parseTracks(json))

    fun onVideoStreamChange(json: String) = multicastListener.onVideoStreamChange(SyeVideoStreamInfo.parseJson(json))

    fun onNotificationMessage(messageType: String, presentationTimeMicros: Long, data: String) =
        multicastListener.onNotificationMessage(SyeNotificationMessage(messageType, presentationTimeMicros, data))

    fun onTimelineUpdate(json: String) = multicastListener.onTimelineUpdate(SyeTimelineInfo(json))

    /**
     * This holds the monitor so that attach and detach calls on other threads cannot change the
     * list while the poll thread renders to it.
     */
    @Synchronized
    fun onCaption(json: String) {
        val caption = JsonCaptionData(json)
        captionViews.forEach { it.render(caption) }
    }

    fun onAudioSample(sample: SyeAudioSample) {
        try {
            // Failures arrive in two ways: through the callback, where a null message becomes "",
            // or as a thrown RuntimeException, where a null message falls back to toString. Both
            // are reported as UnsupportedAudioFormat.
            audioManager.pushSample(sample) { multicastListener.onError(SyePlayerError.UnsupportedAudioFormat, it ?: "") }
        } catch (e: RuntimeException) {
            multicastListener.onError(SyePlayerError.UnsupportedAudioFormat, e.message ?: e.toString())
        }
    }

    fun onVideoSample(sample: SyeVideoSample) = videoManager.pushSample(sample)

    private companion object {
        val nextId = AtomicInteger()
        const val POLL_INTERVAL_MILLIS = 10L
    }
}
